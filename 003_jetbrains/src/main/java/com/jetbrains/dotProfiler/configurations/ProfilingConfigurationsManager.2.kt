package com.jetbrains.dotProfiler.configurations

import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.jetbrains.dotProfiler.NotSupported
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
class ProfilingConfigurationsManager : LifetimedService() {
    private lateinit var project: Project

    // Current run config stuff
    private lateinit var runConfigurationOsAndRuntime: IProperty<OsAndRuntime>
    private lateinit var currentRunConfiguration: Property<RunnerAndConfigurationSettings?>

    /** Change event handler when configuration tracked by [runConfigurationOsAndRuntime] changes.
     *
     * Updates [runConfigurationOsAndRuntime] with new correct value.
     */
    private fun updateRuntimeOnConfigurationChange(e: IViewableMap.Event<RunConfiguration, OsAndRuntime>) {
        // We listen only to changes to currently selected config
        if (e.key != currentRunConfiguration.value?.configuration)
            // With nothing selected, every key differs from null, so all events are ignored here.
            return

        // If no new value was provided
        runConfigurationOsAndRuntime.set(e.newValueOpt ?: OsAndRuntime.NotSupported)
    }

    /** Selection event handler for active run configuration.
     *
     * Updates [runConfigurationOsAndRuntime] on manual configuration selection.
     */
    private fun updateRuntimeOnSettingSelected(
        runConfigToOsAndRuntime: RunConfigurationToOsAndRuntimeCacheService,
        settings: RunnerAndConfigurationSettings?,
    ) {
        val newValue = if (settings == null)
            null
        else
            settings.configuration?.let { runConfigToOsAndRuntime[it] }

        // Both a missing selection and a configuration absent from the cache become NotSupported,
        // so the property never holds null.
        runConfigurationOsAndRuntime.set(newValue ?: OsAndRuntime.NotSupported)
    }

    /** Tries to find a [ConfigurationView] that was previously selected or would be best fitting fallback*/
    private fun findSelectedConfigurationView(list: List<ConfigurationView>?, previousSelectedConfigurationId: ConfigurationId?): ConfigurationView? {
        // Falls back from the exact id, to the first available view, to the first view. For
        // example, with [A unavailable, B available] and a missing id C, this gives B. A null id
        // or an empty list gives null.
        val result = if (previousSelectedConfigurationId == null || list.isNullOrEmpty())
            null
        else
            list.find { it.id == previousSelectedConfigurationId }
                ?: list.find { it.isAvailable }
                ?: list.first()

        // If presented and selected are different, re-apply the selected one on the EDT
        if (result?.id != previousSelectedConfigurationId)
            // This is also posted when the list is empty but an id was given, because the null
            // result differs from the id.
            SwingUtilities.invokeLater{
                project.solution.dotProfilingConfigurationsHost.setActiveProfileConfigurationForCurrentRuntime(project, previousSelectedConfigurationId)
            }

        return result
    }

}
