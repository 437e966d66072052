/*
 * Starts dotTrace profiling by handing a prepared request to the solution's dotTrace host rather
 * than starting a process here. On execute it shows the dotTrace tool window and fires the request
 * on the host's profileRequest signal from the block passed to show.
 */
package com.jetbrains.dotTrace.run.configurations

import com.intellij.execution.ExecutionResult
import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.dotTrace.RiderDotTraceToolWindowFactory
import com.jetbrains.rider.model.DotTraceProfileRequest
import com.jetbrains.rider.model.dotTraceHost
import com.jetbrains.rider.projectView.solution
import com.jetbrains.rider.run.configurations.RiderRunProfileState

class DotTraceRunProfileState(val profileRequest: DotTraceProfileRequest,
                              private val environment: ExecutionEnvironment
) : RunProfileState, RiderRunProfileState {

    override fun execute(executor: Executor, runner: ProgramRunner<*>): ExecutionResult? {
        // The request is fired only from inside the block given to show, so profiling starts only
        // if that block runs.
        RiderDotTraceToolWindowFactory.show(environment.project) {
            logger.info("Profiling is starting")
            environment.project.solution.dotTraceHost.profileRequest.fire(profileRequest)
        }
        // No ExecutionResult is produced, because execute does nothing more than show the window
        // and fire the request.
        return null
    }

    companion object {
        private val logger = Logger.getInstance(DotTraceRunProfileState::class.java)
    }
}
