/*
 * Builds the run-toolbar popup that lists the profiling configurations available for the run
 * configuration chosen in the toolbar, and starts profiling with the one picked. The update method
 * enables the group only when no environment is attached and the host reports that profiling can
 * start. It hides the group when the cached OS and runtime entry is missing or unsupported. Each
 * profiling configuration becomes a child action that makes itself active and then hands off to
 * the profiling service.
 */
package com.jetbrains.dotProfiler.actions.runToolbar

import com.intellij.execution.runToolbar.environment
import com.intellij.execution.runToolbar.runToolbarData
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Separator
import com.jetbrains.dotProfiler.actions.DotProfilerPopupActionGroup
import com.jetbrains.dotProfiler.actions.dotProfilerFullUpdate
import com.jetbrains.dotProfiler.configurations.RunConfigurationToOsAndRuntimeCacheService
import com.jetbrains.dotProfiler.configurations.getProfileConfigIcon
import com.jetbrains.dotProfiler.notSupported
import com.jetbrains.dotProfiler.setActiveProfileConfigurationForCurrentRuntime
import com.jetbrains.rd.util.reactive.hasTrueValue
import com.jetbrains.rider.model.OsAndRuntime
import com.jetbrains.rider.model.dotProfilingConfigurationsHost
import com.jetbrains.rider.projectView.solution

class RunToolbarDotProfilerConfigurationChooser : DotProfilerPopupActionGroup() {
    /**
     * Created once per chooser and prepended to the menu only when at least one profiling
     * configuration exists.
     */
    private val editConfigurations = arrayOf<AnAction>(RunToolbarDotProfilerEditConfigurationsAction(), Separator())

    override fun update(e: AnActionEvent) {
        // Returns early, leaving the presentation untouched, whenever dotProfilerFullUpdate
        // reports false.
        if (!e.dotProfilerFullUpdate()) return
        val project = e.project ?: return
        if (project.isDisposed) return
        // enabled only while no execution environment is attached to the event
        e.presentation.isEnabled = e.environment() == null
        val canStartProfiling = project.solution.dotProfilingConfigurationsHost.canStartProfiling
        // Both conditions must hold, so the action stays disabled unless the host's
        // canStartProfiling currently holds true.
        e.presentation.isEnabled = e.presentation.isEnabled && canStartProfiling.hasTrueValue
        // Without toolbar data or a selected configuration, visibility is left as it was rather
        // than hidden.
        val configuration = e.dataContext.runToolbarData()?.configuration ?: return
        val cache = RunConfigurationToOsAndRuntimeCacheService.getInstance(project).get(configuration.configuration)
        // hidden when the runtime is unknown or not supported
        if (cache != null && cache != OsAndRuntime.notSupported) return
        // For example, a configuration with no cache entry yet (null) ends up here.
        e.presentation.isVisible = false
    }

    override fun getChildren(e: AnActionEvent?): Array<AnAction> {
        // Each missing input yields an empty menu instead of an error.
        if (e == null) return emptyArray()
        val project = e.project ?: return emptyArray()
        val dataContext = e.dataContext
        val data = dataContext.runToolbarData() ?: return emptyArray()
        val configuration = data.configuration ?: return emptyArray()
        val service = RunToolbarDotProfilerProfileConfigurationService.getInstance(project)
        val configurations: List<AnAction> =
            service.getAvailableProfilingConfigurationViews(configuration).map { config ->
                object : AnAction(config.name, null, getProfileConfigIcon(config)) {
                    override fun actionPerformed(e: AnActionEvent) {
                        // The chosen configuration is made active before profiling is started.
                        project.solution.dotProfilingConfigurationsHost.setActiveProfileConfigurationForCurrentRuntime(
                            project,
                            config.id
                        )
                        // Uses the toolbar data and data context captured when the menu was built,
                        // not those of the click event.
                        service.runProfiling(configuration, data.id, config, dataContext)
                    }
                }
            }
        // For example, two views give four entries: edit action, separator, then both
        // configurations.
        return if (configurations.isEmpty()) emptyArray<AnAction>() else editConfigurations + configurations
    }

    override fun getActionUpdateThread(): ActionUpdateThread {
        // Update and child building run on a background thread.
        return ActionUpdateThread.BGT
    }
}
