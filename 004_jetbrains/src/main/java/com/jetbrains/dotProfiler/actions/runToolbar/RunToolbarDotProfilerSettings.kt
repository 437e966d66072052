/*
 * Keeps, per project, a profiling configuration id for each run toolbar slot, by slot id. The edit
 * action gates itself on full integration and looks up the slot's run configuration and its OS and
 * runtime. It then opens the configurations editor. On OK it hands the slot id and the chosen id
 * to the slot's profile-configuration service.
 */
package com.jetbrains.dotProfiler.actions.runToolbar

import com.intellij.execution.runToolbar.runToolbarData
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.jetbrains.dotProfiler.actions.dotProfilerFullUpdate
import com.jetbrains.dotProfiler.actions.profile.showProfilingConfigurationsEditorDialog
import com.jetbrains.dotProfiler.configurations.RunConfigurationToOsAndRuntimeCacheService
import com.jetbrains.rider.model.ConfigurationId
import com.jetbrains.rider.model.ProfilingAction

/**
 * The profiling configuration chosen in each run toolbar slot, by slot id.
 */
@Service(Service.Level.PROJECT)
class RunToolbarDotProfilerSettings {
    /**
     * Keyed by slot id, so a slot holds at most one id and set replaces the earlier one.
     */
    private val chosen = HashMap<String, ConfigurationId>()

    /**
     * Null when the slot has no choice stored.
     */
    operator fun get(slotId: String): ConfigurationId? = chosen[slotId]

    operator fun set(slotId: String, id: ConfigurationId) {
        chosen[slotId] = id
    }

    /**
     * Removing a slot that has nothing stored changes nothing.
     */
    fun remove(slotId: String) {
        chosen.remove(slotId)
    }

    companion object {
        /**
         * One instance per project, made by the project's service container.
         */
        fun getInstance(project: Project): RunToolbarDotProfilerSettings = project.service()
    }
}

/**
 * Opens the profiling configurations editor for the run configuration of the toolbar slot; OK keeps the choice for
 * the slot.
 */
class RunToolbarDotProfilerEditConfigurationsAction : DumbAwareAction("Edit Profiling Configurations...") {
    override fun update(e: AnActionEvent) {
        // Hidden below full integration; the gate's result is not needed here.
        dotProfilerFullUpdate(e)
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        // Without toolbar data or a run configuration in the slot, nothing opens.
        val data = e.dataContext.runToolbarData() ?: return
        val settings = data.configuration ?: return
        // If this yields no OS and runtime, the editor shows an empty list.
        val osAndRuntime = RunConfigurationToOsAndRuntimeCacheService.getInstance(project)[settings.configuration]
        // No preset id, so the editor starts on the active configuration. OK may pass a null id
        // when nothing is selected. Cancel does nothing, and there is no profile button or
        // executor filter.
        showProfilingConfigurationsEditorDialog(project, ProfilingAction.Profile, osAndRuntime, null,
            { RunToolbarDotProfilerProfileConfigurationService.getInstance(project).setSelectedProfilingConfigurationId(data.id, it?.id) },
            null, null, null)
    }
}
