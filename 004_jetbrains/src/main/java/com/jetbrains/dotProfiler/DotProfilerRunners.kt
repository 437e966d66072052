/*
 * Two runners, one per profiler executor. Each claims only its executor's id and keeps the running
 * session's RunContentDescriptor as user data on a tab of its tool window. Register stores the
 * descriptor at start and unregister clears it, leaving the tab in place. The performance runner
 * creates its session tab on demand. The memory runner only tags a main tab that already exists.
 */
package com.jetbrains.dotProfiler

import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.ContentFactory
import com.jetbrains.dotMemory.DotMemoryProfilingExecutor
import com.jetbrains.dotMemory.RiderDotMemoryToolWindowFactory
import com.jetbrains.dotTrace.DotTraceProfilingExecutor
import com.jetbrains.dotTrace.RiderDotTraceToolWindowFactory
import com.jetbrains.dotTrace.run.configurations.DotTraceProfilingRunProfileStateBase

/**
 * Runs with the performance profiler. The running session's descriptor sits on the session tab of its tool window.
 */
class DotTraceProfilerRunner : DotProfilerRunner() {
  override fun getRunnerId() = "DotTraceProfilerRunner"
  override fun canHandle(executorId: String) = executorId == DotTraceProfilingExecutor.EXECUTOR_ID
  override val executorNameForErrorMessages = "The performance profiler"

  override fun registerProfilingDescriptor(project: Project, descriptor: RunContentDescriptor) {
    // No performance window means nothing is stored, and no error is raised.
    val toolWindow = ToolWindowManager.getInstance(project).getToolWindow(RiderDotTraceToolWindowFactory.TOOL_WINDOW_ID) ?: return
    // The tab is found by its TAB_ID user data, not by its display name.
    val tab = RiderDotTraceToolWindowFactory.getTabContentById(project, SESSION_TAB)
      ?: ContentFactory.getInstance().createContent(descriptor.component, descriptor.displayName, false).also {
        // Tagging with TAB_ID lets getTabContentById find this tab on the next register and on
        // unregister.
        it.putUserData(RiderDotTraceToolWindowFactory.TAB_ID, SESSION_TAB)
        toolWindow.contentManager.addContent(it)
      }
    tab.putUserData(RunContentDescriptor.DESCRIPTOR_KEY, descriptor)
  }

  override fun unregisterProfilingDescriptor(project: Project) {
    // Clearing the descriptor leaves the session tab open.
    RiderDotTraceToolWindowFactory.getTabContentById(project, SESSION_TAB)?.putUserData(RunContentDescriptor.DESCRIPTOR_KEY, null)
  }

  companion object {
    /**
     * Shares its id with the run-state base's common tab, so both look up the same tab.
     */
    const val SESSION_TAB = DotTraceProfilingRunProfileStateBase.COMMON_TAB
  }
}

/**
 * Runs with the memory profiler. The running session's descriptor sits on the main tab of its tool window.
 */
class DotMemoryProfilerRunner : DotProfilerRunner() {
  override fun getRunnerId() = "DotMemoryProfilerRunner"
  override fun canHandle(executorId: String) = executorId == DotMemoryProfilingExecutor.EXECUTOR_ID
  override val executorNameForErrorMessages = "The memory profiler"

  override fun registerProfilingDescriptor(project: Project, descriptor: RunContentDescriptor) {
    // Does nothing if the memory window or its main tab is missing, so the descriptor is then
    // lost.
    RiderDotMemoryToolWindowFactory.getMainTab(project)?.putUserData(RunContentDescriptor.DESCRIPTOR_KEY, descriptor)
  }

  override fun unregisterProfilingDescriptor(project: Project) {
    RiderDotMemoryToolWindowFactory.getMainTab(project)?.putUserData(RunContentDescriptor.DESCRIPTOR_KEY, null)
  }
}
