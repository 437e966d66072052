@file:JvmName("DotNetProfilingRunnerKt")

package com.jetbrains.dotTrace

/**
 * True only for the profiling executor while integration is Full.
 */
fun dotTraceCanHandle(executorId: String): Boolean {
  return executorId == ProfilingExecutor.EXECUTOR_ID &&
    RiderDotTraceService.availability == IntegrationLevel.Full
}
