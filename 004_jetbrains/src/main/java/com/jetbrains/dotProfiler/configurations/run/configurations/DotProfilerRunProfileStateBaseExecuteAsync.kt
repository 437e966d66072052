/*
 * Starts a profiling session as a suspending call. It builds a request from the receiver, then
 * waits for the tool window to report it is shown, then starts the profiling call through the
 * solution's profiling host and returns the receiver's success result.
 */
package com.jetbrains.dotProfiler.configurations.run.configurations

import com.intellij.execution.ExecutionResult
import com.intellij.execution.runners.ExecutionEnvironment
import com.jetbrains.rd.util.reactive.RdFault
import com.jetbrains.rider.model.dotProfilingConfigurationsHost
import com.jetbrains.rider.projectView.solution
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume

class DotProfilerRunProfileStateBaseExecuteAsync(
    private val receiver: DotProfilerRunProfileStateBase,
    private val environment: ExecutionEnvironment
) {
    suspend operator fun invoke(scope: CoroutineScope): ExecutionResult {
        val request = receiver.prepareProfileRequest(environment)

        // Wait until the tool window has been shown before starting the profiling call.
        suspendCancellableCoroutine<Unit> { continuation ->
            val showToolWindow = receiver.showToolWindow ?: { _, onShown -> onShown() }
            showToolWindow(environment.project) { continuation.resume(Unit) }
        }

        try {
            receiver.call(environment.project.solution.dotProfilingConfigurationsHost).startSuspending(request)
            return receiver.onSuccess(environment)
        } catch (e: CancellationException) {
            // Logs only while the given scope is still active; the cancellation is rethrown either
            // way.
            if (scope.coroutineContext.isActive) {
                receiver.logger.info("")
            }
            throw e
        } catch (fault: RdFault) {
            receiver.logger.warn(fault)
            // The caller gets a plain Exception with only the fault's reason message; the full
            // fault goes only to the log.
            throw Exception(fault.reasonMessage)
        }
    }
}
