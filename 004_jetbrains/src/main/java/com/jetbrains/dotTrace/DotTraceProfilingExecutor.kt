/*
 * Declares the performance profiler's executor, known by EXECUTOR_ID and shown with the profile
 * icon.
 */
package com.jetbrains.dotTrace

import com.intellij.icons.AllIcons
import com.jetbrains.dotProfiler.DotProfilerExecutor

/**
 * Runs with the performance profiler.
 */
class DotTraceProfilingExecutor : DotProfilerExecutor("Performance Profiler", AllIcons.Actions.Profile) {
    override fun getId() = EXECUTOR_ID
    override fun getContextActionId() = "RunPerformanceProfiling"

    companion object {
        /**
         * A constant, so the id can be read without an instance.
         */
        const val EXECUTOR_ID = "PerformanceProfiling"
    }
}
