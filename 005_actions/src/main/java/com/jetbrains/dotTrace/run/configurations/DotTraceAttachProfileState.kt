/*
 * A run profile state for attaching. When executed, it shows the profiler tool window. In the
 * callback given to show, it logs the target pid and fires a DotTraceAttachStart carrying the
 * request and configuration id on the solution's dotTraceHost model.
 */
package com.jetbrains.dotTrace.run.configurations

import com.intellij.execution.ExecutionResult
import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.dotTrace.RiderDotTraceToolWindowFactory
import com.jetbrains.rider.model.ConfigurationId
import com.jetbrains.rider.model.DotTraceAttachRequest
import com.jetbrains.rider.model.DotTraceAttachStart
import com.jetbrains.rider.model.dotTraceHost
import com.jetbrains.rider.projectView.solution
import com.jetbrains.rider.run.configurations.RiderRunProfileState

/**
 * Sends the attach request once the tool window is shown, as DotTraceRunProfileState sends a profile request.
 * The run profile hands in the environment before the state runs.
 */
class DotTraceAttachProfileState(val request: DotTraceAttachRequest,
                                 val configurationId: ConfigurationId) : RunProfileState, RiderRunProfileState {
  /**
   * Being lateinit, reading it in execute before it is assigned throws
   * UninitializedPropertyAccessException.
   */
  internal lateinit var environment: ExecutionEnvironment

  override fun execute(executor: Executor, runner: ProgramRunner<*>): ExecutionResult? {
    val project = environment.project
    RiderDotTraceToolWindowFactory.show(project) {
      logger.info("Attaching to ${request.pid}")
      project.solution.dotTraceHost.attachRequest.fire(DotTraceAttachStart(request, configurationId))
    }
    // No execution result is returned: the attach is only a request fired on the host model, and
    // no console or process handler is made here.
    return null
  }

  companion object {
    private val logger = Logger.getInstance(DotTraceAttachProfileState::class.java)
  }
}
