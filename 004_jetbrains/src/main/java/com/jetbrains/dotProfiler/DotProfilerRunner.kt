/*
 * Decides whether a run configuration can be profiled, then launches it and tracks the resulting
 * session. canRun admits it only if the subclass accepts the executor, a profiling host exists and
 * reports it can start, and a profiling-aware configuration opts in. executeAsync unwraps a proxy
 * state, hands launching to the profiler state and wraps the result in a bare content descriptor.
 * Subclasses register that descriptor at launch and unregister it when the process terminates.
 */
package com.jetbrains.dotProfiler

import com.intellij.execution.CantRunException
import com.intellij.execution.ExecutionResult
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.configurations.RunnerSettings
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.jetbrains.dotProfiler.configurations.getDotProfilingConfigurationsHost
import com.jetbrains.dotProfiler.configurations.run.configurations.IDotProfilerRunProfileState
import com.jetbrains.dotTrace.DotTraceBundle
import com.jetbrains.rd.util.reactive.hasTrueValue
import com.jetbrains.rider.debugger.DotNetRunnerBase
import com.jetbrains.rider.run.IProxyProfileState
import com.jetbrains.rider.run.RiderAsyncProgramRunner
import com.jetbrains.rider.run.configurations.DotProfilingAwareRunConfiguration
import javax.swing.JPanel

abstract class DotProfilerRunner: RiderAsyncProgramRunner<RunnerSettings>(), DotNetRunnerBase {
  companion object {
    val logger = Logger.getInstance(Companion::class.java)
  }

  protected abstract fun canHandle(executorId: String): Boolean

  override fun canRun(executorId: String, runConfiguration: RunProfile): Boolean {
    if (!canHandle(executorId))
    {
      return false
    }

    // Without a profiling host the configuration cannot be profiled at all.
    val dotProfilingConfigurationsHost = getDotProfilingConfigurationsHost(runConfiguration) ?: return false

    val canStartProfiling = dotProfilingConfigurationsHost.canStartProfiling
    // Refuses unless the reactive property currently holds true.
    if (!canStartProfiling.hasTrueValue)
    {
      return false
    }

    // Configurations that are not profiling-aware are accepted once the host check passes.
    return if (runConfiguration is DotProfilingAwareRunConfiguration) runConfiguration.supportsProfiling(executorId) else true
  }

  protected abstract val executorNameForErrorMessages : String

  override suspend fun executeAsync(environment: ExecutionEnvironment, state: RunProfileState): RunContentDescriptor? {

    var proxyState = state
    // If the proxy has no original state, the proxy itself is kept and must then be a profiler
    // state.
    if (proxyState is IProxyProfileState) proxyState = proxyState.originalState ?: state

    if (proxyState is IDotProfilerRunProfileState) {

      val runResult: ExecutionResult? = proxyState.executeAsync(environment)

      //profiling can run without processHandler
      val processHandler = runResult?.processHandler
      // The empty panel means the descriptor carries only the handler, name and icon, and the
      // handler may be null.
      val descriptor = object : RunContentDescriptor(null,
                                                     processHandler,
                                                     JPanel(),
                                                     environment.runProfile.name,
                                                     environment.runProfile.icon) {}
      registerProfilingDescriptor(environment.project, descriptor)

      // With no process handler no listener is attached, so nothing here unregisters the
      // descriptor.
      runResult?.processHandler?.addProcessListener(object : ProcessListener {
        override fun processTerminated(event: ProcessEvent) {
          unregisterProfilingDescriptor(environment.project)
        }
      })
      return descriptor
    }

    // Any state that is not a profiler state ends here, with the subclass's executor name in the
    // message.
    throw CantRunException(DotTraceBundle.message("dottrace.action.profile.unsupported", executorNameForErrorMessages))
  }


  protected abstract fun registerProfilingDescriptor(project: Project, descriptor: RunContentDescriptor)
  protected abstract fun unregisterProfilingDescriptor(project: Project)
}
