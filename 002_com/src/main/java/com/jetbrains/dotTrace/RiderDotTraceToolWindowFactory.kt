package com.jetbrains.dotTrace

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.Content

/**
 * The profiler's tool window. Its tabs are found by the id kept in their TAB_ID user data.
 */
class RiderDotTraceToolWindowFactory : ToolWindowFactory {
  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
  }

  companion object {
    const val TOOL_WINDOW_ID = "Profiler"

    val TAB_ID: Key<String> = Key.create("RiderDotTraceToolWindowFactory.TAB_ID")

    private fun getToolWindow(project: Project) = ToolWindowManager.getInstance(project).getToolWindow(TOOL_WINDOW_ID)

    /** onShown runs once the window is visible; it does not run when the window is not registered. */
    fun show(project: Project, onShown: () -> Unit) {
      getToolWindow(project)?.show { onShown() }
    }

    fun getTabContentById(project: Project, id: String): Content? =
      getToolWindow(project)?.contentManager?.contents?.firstOrNull { it.getUserData(TAB_ID) == id }
  }
}
