package com.jetbrains.dotCommon.externalAppToolWindow.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.UUID

/**
 * An action of an external profiler's tool window. The window gives the event its id and its model; the action
 * runs for as long as the project is open.
 */
abstract class BaseRemoteAction<M : Any> : AnAction() {
    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val windowId = e.dataContext.getData(WINDOW_ID) as? UUID ?: return
        @Suppress("UNCHECKED_CAST")
        val model = e.dataContext.getData(WINDOW_MODEL) as? M ?: return
        actionPerformed(e, windowId, model, project, project.lifetime)
    }

    abstract fun actionPerformed(e: AnActionEvent, windowId: UUID, model: M, project: Project, processLifetime: Lifetime)

    companion object {
        const val WINDOW_ID = "externalAppWindowId"
        const val WINDOW_MODEL = "externalAppWindowModel"
    }
}
