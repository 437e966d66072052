/*
 * Attach state of the memory profiler: it gives the base class the way to open the memory window
 * and the request to send. The request is fixed when the state is built.
 */
package com.jetbrains.dotMemory.run.configurations

import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.project.Project
import com.jetbrains.dotMemory.RiderDotMemoryToolWindowFactory
import com.jetbrains.dotProfiler.configurations.run.configurations.DotProfilerRunProfileStateBase
import com.jetbrains.rider.model.DotAttachRequest

/**
 * Attaches the memory profiler: shows its tool window, then sends the attach request.
 */
class DotMemoryAttachProfileState(private val request: DotAttachRequest) : DotProfilerRunProfileStateBase() {
    /**
     * If the memory window is not registered, the continuation passed here does not run.
     */
    override val showToolWindow: (Project, () -> Unit) -> Unit = RiderDotMemoryToolWindowFactory::show

    /**
     * The environment is ignored; every call returns the same request.
     */
    override fun prepareProfileRequest(environment: ExecutionEnvironment) = request
}
