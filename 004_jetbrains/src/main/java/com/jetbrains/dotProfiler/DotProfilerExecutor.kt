package com.jetbrains.dotProfiler

import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowId
import com.jetbrains.dotProfiler.configurations.run.configurations.DotProfilerRunProfileStateBase
import javax.swing.Icon

/**
 * An executor of one of the profilers. It is hidden from the generic run UI: the profiler's actions use it.
 */
abstract class DotProfilerExecutor(private val name: String, private val icon: Icon) : Executor() {
    /** Called each time a run or an attach with this executor is about to start. */
    fun profilingStarted() {
        logger.info("$name: profiling starts")
    }

    override fun getToolWindowId() = ToolWindowId.RUN
    override fun getToolWindowIcon() = icon
    override fun getIcon() = icon
    override fun getDisabledIcon(): Icon? = null
    override fun getDescription() = "Run the selected configuration under the $name"
    override fun getActionName() = "Profile"
    override fun getStartActionText() = "Run with $name"
    override fun getHelpId(): String? = null
    override fun isApplicable(project: Project) = false

    companion object {
        private val logger = Logger.getInstance(DotProfilerExecutor::class.java)
    }
}

/**
 * Runs an attach to a process as a run profile: its state is the attach state it is given.
 */
class DotAttachRunProfile(val project: Project, private val state: DotProfilerRunProfileStateBase, private val name: String, private val icon: Icon) : RunProfile {
    override fun getState(executor: Executor, environment: ExecutionEnvironment): RunProfileState = state
    override fun getName() = name
    override fun getIcon() = icon
}
