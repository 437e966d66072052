package com.jetbrains.dotTrace

import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.DefaultProgramRunner
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.project.Project
import com.jetbrains.dotTrace.run.configurations.DotTraceAttachProfileState
import javax.swing.Icon

/**
 * Runs an attach to a process as a run profile: its state is the attach state it is given.
 */
class DotTraceAttachRunProfile(val project: Project,
                               private val state: DotTraceAttachProfileState,
                               private val name: String,
                               private val icon: Icon) : RunProfile {
  override fun getState(executor: Executor, environment: ExecutionEnvironment): RunProfileState =
    state.also { it.environment = environment }

  override fun getName() = name

  override fun getIcon() = icon
}

/**
 * Runs attach profiles with the profiling executor.
 */
class DotTraceAttachRunner : DefaultProgramRunner() {
  override fun getRunnerId() = "DotTraceAttachRunner"

  override fun canRun(executorId: String, profile: RunProfile) =
    dotTraceCanHandle(executorId) && profile is DotTraceAttachRunProfile
}
