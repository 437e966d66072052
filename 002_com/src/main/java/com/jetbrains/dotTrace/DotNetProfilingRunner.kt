/*
 * Decides whether a run configuration can be launched with the profiling executor, and starts it;
 * the companion maps configurations to a profiling Runtime. canRun first checks the executor and
 * the integration level through dotTraceCanHandle, then asks the solution's dotTrace host, found
 * through getDotTraceHost, whether profiling can start. execute waits for async configurations to
 * resolve their state before running. getAppRuntime never throws: canceled or failing detection
 * gives Runtime.NotSupported.
 */
package com.jetbrains.dotTrace

import com.intellij.execution.CantRunException
import com.intellij.execution.RunManager
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.DefaultProgramRunner
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.openapi.components.getComponent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.jetbrains.dotTrace.profiling.configurations.UnityProfilingExtension
import com.jetbrains.rd.util.reactive.hasTrueValue
import com.jetbrains.rider.debugger.DotNetRunnerBase
import com.jetbrains.rider.model.DotTraceHost
import com.jetbrains.rider.model.Runtime
import com.jetbrains.rider.model.dotTraceHost
import com.jetbrains.rider.projectView.solution
import com.jetbrains.rider.run.configurations.AsyncRunConfiguration
import com.jetbrains.rider.run.configurations.dotNetExe.DotNetExeConfiguration
import com.jetbrains.rider.run.configurations.launchSettings.LaunchSettingsConfiguration
import com.jetbrains.rider.run.configurations.project.DotNetProjectConfiguration
import com.jetbrains.rider.run.configurations.unityExe.UnityExeConfigurationFactory
import com.jetbrains.rider.runtime.DotNetRuntime
import com.jetbrains.rider.runtime.RiderDotNetActiveRuntimeHost
import com.jetbrains.rider.runtime.RuntimeDetectionResult
import com.jetbrains.rider.runtime.mono.MonoRuntimeType

class DotNetProfilingRunner : DefaultProgramRunner(), DotNetRunnerBase {

  override fun getRunnerId() = "DotNetProfilingRunner"

  /**
   * Yields true only if both checks pass. A configuration without a host (null) or with a host
   * whose canStartProfiling is not true yields false.
   */
  override fun canRun(executorId: String, runConfiguration: RunProfile): Boolean {
    if (dotTraceCanHandle(executorId)) {
      val canStartProfiling = getDotTraceHost(runConfiguration)?.canStartProfiling
      if (canStartProfiling != null && canStartProfiling.hasTrueValue) {
        return true
      }
    }
    return false
  }

  override fun execute(environment: ExecutionEnvironment, callback: ProgramRunner.Callback?) {
    val runProfile = environment.runProfile
    // The state for async configurations arrives through a promise, so this call returns at once
    // and the run happens later in the callback.
    if (runProfile is AsyncRunConfiguration) {
      val promise = runProfile.getStateAsync(environment.executor, environment)

      promise
        .then { state: RunProfileState? ->
          if (state != null) {
            // The configuration is marked as used before the state is passed to the three-argument
            // execute overload.
            RunManager.getInstance(environment.project).refreshUsagesList(environment.runProfile)
            execute(environment, callback, state)
          }
        }

      return
    }

    super.execute(environment, callback)
  }

  companion object {
    val logger: Logger = logger<DotNetProfilingRunner>()

    /**
     * The try block is the left side of the elvis operator, so both catch branches give null,
     * which becomes Runtime.NotSupported. Cancellation is not logged; any other Throwable is
     * logged as an error first.
     */
    fun getAppRuntime(runConfiguration: RunConfiguration): Runtime = try {
      getAppRuntimeImpl(runConfiguration)
    }
    catch (e: ProcessCanceledException) {
      null
    }
    catch (e: Throwable) {
      logger.error(e)
      null
    } ?: Runtime.NotSupported

    private fun getAppRuntimeImpl(runConfiguration: RunConfiguration): Runtime =
      when (runConfiguration) {
        is DotNetProjectConfiguration -> {
          // If detection fails with CantRunException, detectRuntimeForProject returns null and
          // this branch returns NotSupported.
          val detectedRuntime = runConfiguration.detectRuntimeForProject()
                                ?: return Runtime.NotSupported

          if (detectedRuntime.type is MonoRuntimeType)
            Runtime.Mono
          else
            Runtime.Net
        }

        is DotNetExeConfiguration ->
          when {
            // The Unity factory is checked before detection, so a Unity exe configuration gives
            // Unity and its runtime is never probed.
            runConfiguration.factory is UnityExeConfigurationFactory ->
              Runtime.Unity

            // A Mono result here gives Mono. Any other detected type falls through to Net.
            runConfiguration.detectRuntimeForExe().type == MonoRuntimeType ->
              Runtime.Mono

            else ->
              Runtime.Net
          }

        is LaunchSettingsConfiguration ->
          if (!runConfiguration.canProfile())
            Runtime.NotSupported
          else {
            val detectedRuntime = runConfiguration.detectProfilingRuntime()
                                  ?: return Runtime.NotSupported

            if (detectedRuntime.type is MonoRuntimeType)
              Runtime.Mono
            else
              Runtime.Net
          }

        else -> {
          // Any other configuration type is passed to the Unity extension, and a null answer means
          // it is not supported.
          UnityProfilingExtension.Instance.getRuntime(runConfiguration) ?: Runtime.NotSupported
        }
      }

    private fun DotNetExeConfiguration.detectRuntimeForExe(): RuntimeDetectionResult {
      // Detection uses the exe path and the Mono flag taken from the configuration's executable
      // parameters, together with the project's active runtime host.
      val runParameters = parameters.toDotNetExecutable()
      return DotNetRuntime.detectRuntimeForExe(
        project.getComponent<RiderDotNetActiveRuntimeHost>(),
        runParameters.exePath,
        runParameters.useMonoRuntime
      )
    }

    private fun DotNetProjectConfiguration.detectRuntimeForProject(): RuntimeDetectionResult? {
      val projectKind = parameters.projectKind

      // Only CantRunException is turned into null here; other exceptions reach getAppRuntime,
      // which logs them.
      return try {
        val runParameters = parameters.toDotNetExecutable()
        DotNetRuntime.detectRuntimeForProject(projectKind,
                                              project.getComponent<RiderDotNetActiveRuntimeHost>(),
                                              runParameters.useMonoRuntime,
                                              runParameters.exePath,
                                              runParameters.projectTfm)
      }
      catch (e: CantRunException) {
        null
      }
    }

    /**
     * The three known configuration types use the solution's dotTraceHost; a launch-settings
     * configuration gets one only when canProfile is true. Any other type is resolved by the Unity
     * extension.
     */
    private fun getDotTraceHost(runConfiguration: RunProfile): DotTraceHost? {
      return when (runConfiguration) {
        is DotNetProjectConfiguration -> runConfiguration.project.solution.dotTraceHost
        is DotNetExeConfiguration -> runConfiguration.project.solution.dotTraceHost
        is LaunchSettingsConfiguration -> if (runConfiguration.canProfile()) runConfiguration.project.solution.dotTraceHost else null
        else -> {
          UnityProfilingExtension.Instance.getDotTraceHost(runConfiguration)
        }
      }
    }
  }
}

/**
 * True only for the Profiling executor id and only while RiderDotTraceService reports
 * IntegrationLevel.Full.
 */
fun dotTraceCanHandle(executorId: String): Boolean {
  return executorId == ProfilingExecutor.EXECUTOR_ID &&
    RiderDotTraceService.availability == IntegrationLevel.Full
}
