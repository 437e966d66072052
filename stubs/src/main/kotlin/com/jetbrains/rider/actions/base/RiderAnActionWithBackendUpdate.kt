// Stand-in for the host's back-end actions (com.jetbrains.rider.actions.base): written from the plug-in's calls alone.
package com.jetbrains.rider.actions.base

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.rider.model.backendActionModel
import com.jetbrains.rider.projectView.solution

/** An action that the back end updates and performs under [backendActionId]; it needs a project, whose back end it asks. */
open class RiderAnActionWithBackendUpdate(private val backendActionId: String) : AnAction() {
    override fun update(e: AnActionEvent) {
        val project = e.project
        e.presentation.isEnabledAndVisible = project != null &&
            runCatching { project.solution.backendActionModel.update.start(backendActionId).result() }.getOrDefault(false)
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        project.solution.backendActionModel.perform.fire(backendActionId)
    }
}
