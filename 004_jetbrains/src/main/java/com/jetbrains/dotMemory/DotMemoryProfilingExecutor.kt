/*
 * Declares the memory profiler's executor and the factory of its tool window. Runners pick the
 * executor by EXECUTOR_ID. When the window initialises, the factory launches a scan of the run
 * configurations. When its content is created, it adds the main tab and ties the window icon to
 * memory profiling starts. The companion finds that tab by its display name, so runners can store
 * the session descriptor there. The attach state opens the window through it.
 */
package com.jetbrains.dotMemory

import com.intellij.execution.RunManager
import com.intellij.icons.AllIcons
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentFactory
import com.jetbrains.dotProfiler.DotProfilerExecutor
import com.jetbrains.dotProfiler.subscribeToStartProfilingToUpdateToolWindowIcon
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.threading.coroutines.launch
import com.jetbrains.rider.protocol.protocol
import com.jetbrains.rider.model.ExecutorType
import com.jetbrains.rider.model.dotProfilingConfigurationsHost
import com.jetbrains.rider.projectView.solution
import javax.swing.JPanel

/**
 * Runs with the memory profiler.
 */
class DotMemoryProfilingExecutor : DotProfilerExecutor("Memory Profiler", AllIcons.Actions.Profile) {
    override fun getId() = EXECUTOR_ID
    override fun getContextActionId() = "RunMemoryProfiling"

    companion object {
        /**
         * DotMemoryProfilerRunner.canHandle compares executor ids against this constant.
         */
        const val EXECUTOR_ID = "MemoryProfiling"
    }
}

/**
 * The memory profiler's tool window: one main tab, and an icon that shows while a memory session runs.
 */
class RiderDotMemoryToolWindowFactory : ToolWindowFactory {
    override fun init(toolWindow: ToolWindow) {
        val project = toolWindow.project
        // The scan runs as a coroutine on the protocol scheduler, bound to the project's lifetime,
        // and does not hold up window initialisation.
        project.lifetime.launch(project.protocol.scheduler) { beforeDotMemoryToolWindowCreation(RunManager.getInstance(project), project) }
    }

    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        // MAIN_TAB is both the tab's display name and the key getMainTab finds it by, so renaming
        // one renames both.
        val main = ContentFactory.getInstance().createContent(JPanel(), MAIN_TAB, false)
        toolWindow.contentManager.addContent(main)
        // Without an icon the tab is still added, but the icon is not updated when profiling
        // starts.
        val icon = toolWindow.icon ?: return
        subscribeToStartProfilingToUpdateToolWindowIcon(project.lifetime, project.solution.dotProfilingConfigurationsHost,
                                                        ExecutorType.Memory, icon, toolWindow)
    }

    companion object {
        const val TOOL_WINDOW_ID = "Memory Profiler"
        private const val MAIN_TAB = "Memory"

        /**
         * Null when no window with this id is registered.
         */
        private fun getToolWindow(project: Project) = ToolWindowManager.getInstance(project).getToolWindow(TOOL_WINDOW_ID)

        /**
         * Null until createToolWindowContent has added the tab, and also when the window is
         * missing.
         */
        fun getMainTab(project: Project): Content? = getToolWindow(project)?.contentManager?.findContent(MAIN_TAB)

        /** onShown runs once the window is visible; it does not run when the window is not registered. */
        fun show(project: Project, onShown: () -> Unit) {
            getToolWindow(project)?.show { onShown() }
        }
    }
}
