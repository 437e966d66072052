package com.jetbrains.dotProfiler.configurations

import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.jetbrains.dotProfiler.notSupported
import com.jetbrains.dotProfiler.setActiveProfileConfigurationForCurrentRuntime
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IViewableMap
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rider.model.ConfigurationId
import com.jetbrains.rider.model.ConfigurationView
import com.jetbrains.rider.model.OsAndRuntime
import com.jetbrains.rider.model.dotProfilingConfigurationsHost
import com.jetbrains.rider.projectView.solution
import javax.swing.SwingUtilities

@Service(Service.Level.PROJECT)
class ProfilingConfigurationsManager(private val project: Project) : LifetimedService() {
    /**
     * Both lateinit properties must be assigned before these handlers run, or access throws.
     */
    private lateinit var runConfigurationOsAndRuntime: IProperty<OsAndRuntime>

    private lateinit var currentRunConfiguration: Property<RunnerAndConfigurationSettings?>

    private fun onCurrentConfigurationMapChanged(event: IViewableMap.Event<*, *>) {
        if (event.key == currentRunConfiguration.value?.configuration)
            // Events for other configurations are ignored. A removed entry has no new value, so it
            // maps to notSupported.
            runConfigurationOsAndRuntime.set(event.newValueOpt as OsAndRuntime? ?: OsAndRuntime.notSupported)
    }

    private fun updateRuntimeForSettings(settings: RunnerAndConfigurationSettings?, runConfigurationToOsAndRuntimeCacheService: RunConfigurationToOsAndRuntimeCacheService) {
        val runConfiguration = settings?.configuration
        val osAndRuntime = runConfiguration?.let { runConfigurationToOsAndRuntimeCacheService.get(it) }
        // No settings, or a configuration missing from the cache, gives notSupported.
        runConfigurationOsAndRuntime.set(osAndRuntime ?: OsAndRuntime.notSupported)
    }

    private fun findActiveConfigurationView(configurationListForRuntime: List<ConfigurationView>?, activeConfigurationId: ConfigurationId?): ConfigurationView? {
        var currentConfiguration: ConfigurationView? = null

        // A null id, a null list or an empty list leaves the result null.
        if (activeConfigurationId != null && configurationListForRuntime != null && configurationListForRuntime.isNotEmpty()) {
            currentConfiguration = configurationListForRuntime.find { it.id == activeConfigurationId }

            // Fall back to the first available configuration, or to the first one at all
            if (currentConfiguration == null)
                // first() cannot throw here because the list was checked to be non-empty.
                currentConfiguration = configurationListForRuntime.find { it.isAvailable } ?: configurationListForRuntime.first()
        }

        // A mismatch includes a null result for a non-null id, and a null id with any found view.
        // The host call is deferred to the Swing event thread rather than made inline.
        if (currentConfiguration?.id != activeConfigurationId) {
            SwingUtilities.invokeLater {
                project.solution.dotProfilingConfigurationsHost.setActiveProfileConfigurationForCurrentRuntime(project, activeConfigurationId)
            }
        }

        return currentConfiguration
    }

}
