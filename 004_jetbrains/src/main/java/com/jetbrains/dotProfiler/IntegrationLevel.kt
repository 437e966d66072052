package com.jetbrains.dotProfiler

/**
 * The integration level and the service that reads it are the ones of the run-with-profiling part, under the names
 * that the profiler code uses.
 */
typealias IntegrationLevel = com.jetbrains.dotTrace.IntegrationLevel

typealias RiderDotProfilingService = com.jetbrains.dotTrace.RiderDotTraceService
