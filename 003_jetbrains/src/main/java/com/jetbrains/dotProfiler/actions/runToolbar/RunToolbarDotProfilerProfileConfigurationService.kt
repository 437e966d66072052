/*
 * Remembers, for each run-toolbar slot, which profiling configuration was picked, and matches it
 * against the configurations the profiling host offers for a run configuration's runtime. The
 * runtime comes from the OS/runtime cache, and the views come from the solution's
 * dotProfilingConfigurationsHost. A slot's selection is resolved in order: the saved id, then the
 * host's active configuration, then the first available view. Starting a profiling run stores the
 * chosen id for the slot, so later lookups return it.
 */
package com.jetbrains.dotProfiler.actions.runToolbar

import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.dotProfiler.createDotProfilerData
import com.jetbrains.dotProfiler.getActiveConfiguration
import com.jetbrains.dotProfiler.getAllConfigurations
import com.jetbrains.dotProfiler.runProfiling
import com.jetbrains.dotProfiler.configurations.RunConfigurationToOsAndRuntimeCacheService
import com.jetbrains.rider.model.ConfigurationId
import com.jetbrains.rider.model.ConfigurationView
import com.jetbrains.rider.model.dotProfilingConfigurationsHost
import com.jetbrains.rider.projectView.solution

@Service(Service.Level.PROJECT)
class RunToolbarDotProfilerProfileConfigurationService(val project: Project) {
    private val runConfigurationToRuntimeService = RunConfigurationToOsAndRuntimeCacheService.getInstance(project)
    /**
     * Maps slot ids to configuration ids; entries are removed when cleared or when they no longer
     * match any available view.
     */
    private val slotIdToConfigurationId = RunToolbarDotProfilerSettings.getInstance(project)

    fun getAvailableProfilingConfigurationViews(runnerAndConfiguration: RunnerAndConfigurationSettings): List<ConfigurationView> {
        // With no cached runtime for the run configuration, the caller gets an empty list rather
        // than null.
        val runtime = runConfigurationToRuntimeService[runnerAndConfiguration.configuration] ?: return emptyList()
        return project.solution.dotProfilingConfigurationsHost.getAllConfigurations(runtime) ?: emptyList()
    }

    private fun getSavedProfilingConfigurationView(slotId: String, runConfiguration: RunnerAndConfigurationSettings): ConfigurationView? {
        val id = slotIdToConfigurationId[slotId] ?: return null
        val runtime = runConfigurationToRuntimeService[runConfiguration.configuration] ?: return null

        val allConfigurations = project.solution.dotProfilingConfigurationsHost.getAllConfigurations(runtime)
        // Unlike the public listing method, a null list here throws an IllegalStateException whose
        // message is the runtime.
        if (allConfigurations == null) error("$runtime")
        val view = allConfigurations.find { it.id == id }
        // Forget a saved id that no longer matches any configuration
        if(view == null) slotIdToConfigurationId.remove(slotId)
        return view
    }

    fun getSelectedProfilingConfigurationView(slotId: String, runConfiguration: RunnerAndConfigurationSettings): ConfigurationView? {
        // For example, if a slot's saved id has vanished, its entry is dropped and the default
        // view is returned instead.
        return getSavedProfilingConfigurationView(slotId, runConfiguration) ?: getDefaultProfilingConfigurationView(runConfiguration)
    }

    fun setSelectedProfilingConfigurationId(slotId: String, configurationId: ConfigurationId?) {
        // Passing null clears the slot, so the next lookup falls back to the default view.
        if (configurationId == null) slotIdToConfigurationId.remove(slotId)
        else slotIdToConfigurationId[slotId] = configurationId
    }

    private fun getDefaultProfilingConfigurationView(runnerAndConfiguration: RunnerAndConfigurationSettings): ConfigurationView? {
        val runtime = runConfigurationToRuntimeService[runnerAndConfiguration.configuration] ?: return null

        val activeConfiguration = project.solution.dotProfilingConfigurationsHost.getActiveConfiguration(runtime) ?: return null
        val allConfigurations = project.solution.dotProfilingConfigurationsHost.getAllConfigurations(runtime) ?: error("$runtime")
        // For example, with active id B and views [A, C], this returns A; an empty list yields
        // null.
        return allConfigurations.find { it.id == activeConfiguration } ?: allConfigurations.firstOrNull()
    }

    fun runProfiling(runConfiguration: RunnerAndConfigurationSettings, slotId: String, configurationView: ConfigurationView, dataContext: DataContext) {
        // Saved before launching, so the next lookup for this slot returns this view.
        slotIdToConfigurationId[slotId] = configurationView.id
        runConfiguration.runProfiling(dataContext, configurationView.executorType, runConfiguration.createDotProfilerData(project, configurationView))
    }

    companion object {

        fun getInstance(project: Project): RunToolbarDotProfilerProfileConfigurationService = project.service()
    }
}
