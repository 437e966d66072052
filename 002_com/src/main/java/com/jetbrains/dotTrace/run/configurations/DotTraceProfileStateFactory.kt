/*
 * Builds the run state that asks the back end to profile a .NET run configuration, and does so
 * only under the profiling executor. Any other executor, and any run profile that is not a
 * RunConfiguration, gets null.
 */
package com.jetbrains.dotTrace.run.configurations

import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.ExecutionEnvironment
import com.jetbrains.dotTrace.DotNetProfilingRunner
import com.jetbrains.dotTrace.ProfilingExecutor
import com.jetbrains.rider.model.DotTraceProfileRequest
import com.jetbrains.rider.run.configurations.ExecutorStateFactory
import com.jetbrains.rider.runtime.DotNetExecutable

/**
 * Gives a .NET run configuration its state under ProfilingExecutor: the request to profile what it starts.
 */
class DotTraceProfileStateFactory : ExecutorStateFactory {
  override fun createState(executor: Executor, environment: ExecutionEnvironment, executable: DotNetExecutable?): RunProfileState? {
    if (executor.id != ProfilingExecutor.EXECUTOR_ID) return null
    val configuration = environment.runProfile as? RunConfiguration ?: return null
    // A null executable still gives a request: its path, parameters and working directory become
    // empty strings. The runtime comes from the configuration itself, through
    // DotNetProfilingRunner.getAppRuntime.
    val request = DotTraceProfileRequest(configuration.name,
                                         executable?.exePath.orEmpty(),
                                         executable?.programParameterString.orEmpty(),
                                         executable?.workingDirectory.orEmpty(),
                                         DotNetProfilingRunner.getAppRuntime(configuration))
    return DotTraceRunProfileState(request, environment)
  }
}
