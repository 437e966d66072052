// Stand-in for the host's tool window contents from other parts: written from the plug-in's calls alone.
// A part adds tabs to a tool window that another part registers with
// <toolWindowContent toolWindowId="ID" implementation="FACTORY"/>: after the window's own factory, the host calls each
// such ToolWindowFactory on it. A failing one is logged, as the host logs a failing factory, and the others go on.
package com.intellij.standin

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory

object ToolWindowContents {
    const val EP_NAME = "com.intellij.toolWindowContent"

    fun add(project: Project, toolWindow: ToolWindow) {
        for (registration in Host.registrations(EP_NAME).filter { it.attribute("toolWindowId") == toolWindow.id }) {
            try {
                (registration.instantiate() as ToolWindowFactory).createToolWindowContent(project, toolWindow)
            } catch (e: Throwable) {
                val cause = generateSequence(e) { it.cause }.last()
                Host.print("[log error] tool window ${toolWindow.id}: ${registration.className} failed: $e" + if (cause !== e) " caused by $cause" else "")
            }
        }
    }
}
