// Stand-in for the host's profiling-aware run configurations (com.jetbrains.rider.run.configurations): written from the plug-in's calls alone.
package com.jetbrains.rider.run.configurations

interface DotProfilingAwareRunConfiguration {
    fun supportsProfiling(executorId: String): Boolean
}
