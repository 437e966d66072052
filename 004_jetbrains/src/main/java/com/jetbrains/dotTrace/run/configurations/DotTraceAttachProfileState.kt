package com.jetbrains.dotTrace.run.configurations

import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.project.Project
import com.jetbrains.dotProfiler.configurations.run.configurations.DotProfilerRunProfileStateBase
import com.jetbrains.dotTrace.RiderDotTraceToolWindowFactory
import com.jetbrains.rider.model.DotAttachRequest

/**
 * Attaches the performance profiler: shows its tool window, then sends the attach request.
 */
class DotTraceAttachProfileState(private val request: DotAttachRequest) : DotProfilerRunProfileStateBase() {
    override val showToolWindow: (Project, () -> Unit) -> Unit = RiderDotTraceToolWindowFactory::show

    override fun prepareProfileRequest(environment: ExecutionEnvironment) = request
}
