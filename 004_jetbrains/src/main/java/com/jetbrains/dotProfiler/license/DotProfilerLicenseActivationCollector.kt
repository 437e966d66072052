package com.jetbrains.dotProfiler.license

import com.intellij.openapi.diagnostic.Logger

/** How a licence request came about. */
enum class CollectorProfilerActivationType { TRIAL, PURCHASE, DISABLE_ALL_PROFILERS, ENABLE_ALL_PROFILERS }

/** Which profiler the licence request is for. */
enum class CollectorProfilerType { DEFAULT, JETBRAINS_PROFILER, YOURKIT_PROFILER }

/**
 * Counts the licence requests by how they came about and by profiler.
 */
object DotProfilerLicenseActivationCollector {
    private val logger = Logger.getInstance(DotProfilerLicenseActivationCollector::class.java)
    private val counts = HashMap<Pair<CollectorProfilerActivationType, CollectorProfilerType>, Int>()

    fun collect(activationType: CollectorProfilerActivationType, profilerType: CollectorProfilerType) {
        val count = counts.merge(activationType to profilerType, 1, Int::plus)
        logger.info("licence requested: $activationType $profilerType ($count)")
    }
}
