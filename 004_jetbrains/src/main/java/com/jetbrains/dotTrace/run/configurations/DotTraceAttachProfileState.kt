package com.jetbrains.dotTrace.run.configurations

import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.project.Project
import com.jetbrains.dotProfiler.configurations.run.configurations.DotProfilerRunProfileStateBase
import com.jetbrains.dotTrace.RiderDotTraceToolWindowFactory
import com.jetbrains.rider.model.DotAttachRequest

/**
 * Base of the performance profiler's states: they show its tool window, whose session tab is COMMON_TAB.
 */
abstract class DotTraceProfilingRunProfileStateBase : DotProfilerRunProfileStateBase() {
    override val showToolWindow: (Project, () -> Unit) -> Unit = RiderDotTraceToolWindowFactory::show

    companion object {
        const val COMMON_TAB = "Common"
    }
}

/**
 * Attaches the performance profiler: shows its tool window, then sends the attach request.
 */
class DotTraceAttachProfileState(private val request: DotAttachRequest) : DotTraceProfilingRunProfileStateBase() {
    override fun prepareProfileRequest(environment: ExecutionEnvironment) = request
}
