/*
 * Connects .NET run configurations to the profilers. The factory gives a DotProfilerRunState only
 * when the executor is a profiler executor and there is an executable. The state combines that
 * executable with the DotProfilerData stored on the environment to build a DotRunRequest. The base
 * class shows the tool window chosen here and sends the request to the host, so setDotProfilerData
 * must be called on the environment before the run starts.
 */
package com.jetbrains.dotProfiler.configurations.run.configurations

import com.intellij.execution.CantRunException
import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.project.Project
import com.jetbrains.dotMemory.DotMemoryProfilingExecutor
import com.jetbrains.dotMemory.RiderDotMemoryToolWindowFactory
import com.jetbrains.dotProfiler.DotProfilerExecutor
import com.jetbrains.dotTrace.RiderDotTraceToolWindowFactory
import com.jetbrains.rider.model.DotRunRequest
import com.jetbrains.rider.run.configurations.ExecutorStateFactory
import com.jetbrains.rider.runtime.DotNetExecutable

/**
 * Runs a .NET run configuration under a profiler: asks the host to start its executable with the profiling
 * configuration that the run was started with.
 */
class DotProfilerRunState(private val executable: DotNetExecutable, private val memory: Boolean) : DotProfilerRunProfileStateBase() {
    /**
     * Chosen once, at construction: a memory run shows the memory profiler's tool window, and any
     * other run shows the performance profiler's.
     */
    override val showToolWindow: (Project, () -> Unit) -> Unit =
        if (memory) RiderDotMemoryToolWindowFactory::show else RiderDotTraceToolWindowFactory::show

    override fun prepareProfileRequest(environment: ExecutionEnvironment): DotRunRequest {
        // Without this data there is no OS, runtime or configuration to send, so the run stops
        // with CantRunException before any request is built.
        val data = environment.getDotProfilerData() ?: throw CantRunException("no profiling configuration was chosen for the run")
        return DotRunRequest(environment.runProfile.name, executable.exePath, executable.programParameterString,
                             executable.workingDirectory, data.osAndRuntime, data.configurationView)
    }
}

/**
 * Gives a .NET run configuration its state under the profilers' executors.
 */
class DotProfilerRunStateFactory : ExecutorStateFactory {
    override fun createState(executor: Executor, environment: ExecutionEnvironment, executable: DotNetExecutable?): RunProfileState? {
        // Null means no profiler state: either the executor is not a profiler executor, or there
        // is no executable to start.
        if (executor !is DotProfilerExecutor || executable == null) return null
        // The memory flag is true only for DotMemoryProfilingExecutor, so every other profiler
        // executor runs as the performance profiler.
        return DotProfilerRunState(executable, executor is DotMemoryProfilingExecutor)
    }
}
