// Stand-in for the host's own Run executor and its runner (com.intellij.execution.executors): written from the plug-in's calls alone.
package com.intellij.execution.executors

import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.runners.DefaultProgramRunner
import com.intellij.icons.AllIcons
import com.intellij.openapi.wm.ToolWindowId

class DefaultRunExecutor : Executor() {
    override fun getToolWindowId() = ToolWindowId.RUN
    override fun getToolWindowIcon() = AllIcons.Actions.Execute
    override fun getIcon() = AllIcons.Actions.Execute
    override fun getDisabledIcon() = null
    override fun getDescription() = "Run the selected configuration"
    override fun getActionName() = "Run"
    override fun getId() = EXECUTOR_ID
    override fun getStartActionText() = "Run"
    override fun getContextActionId() = "RunClass"
    /**
     * No help topic here, where the host's Run executor returns one.
     */
    override fun getHelpId() = null

    companion object {
        const val EXECUTOR_ID = "Run"
    }
}

class DefaultRunProgramRunner : DefaultProgramRunner() {
    override fun getRunnerId() = "DefaultRunner"

    override fun canRun(executorId: String, profile: RunProfile) = executorId == DefaultRunExecutor.EXECUTOR_ID
}
