package com.jetbrains.dotTrace

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.ContentFactory
import com.jetbrains.rd.platform.util.lifetime

/** Adds this part's snapshot list as a tab of the profiler's tool window, for as long as the project is open. */
class RiderDotTraceSnapshotListContentFactory : ToolWindowFactory {
    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        val panel = RiderDotTraceSnapshotListPanel(project.lifetime, project)
        toolWindow.contentManager.addContent(ContentFactory.getInstance().createContent(panel.component, panel.title, false))
    }
}
