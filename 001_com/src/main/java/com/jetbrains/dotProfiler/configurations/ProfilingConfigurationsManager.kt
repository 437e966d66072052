package com.jetbrains.dotProfiler.configurations

import com.intellij.execution.RunManager
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.components.serviceOrNull
import com.intellij.openapi.project.Project
import com.jetbrains.dotProfiler.createDotProfilerData
import com.jetbrains.dotProfiler.getActiveConfiguration
import com.jetbrains.dotProfiler.getAllConfigurations
import com.jetbrains.dotProfiler.runProfiling
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.compose
import com.jetbrains.rider.model.ConfigurationId
import com.jetbrains.rider.model.ConfigurationView
import com.jetbrains.rider.model.DotProfilingConfigurationsHost
import com.jetbrains.rider.model.ExecutorType
import com.jetbrains.rider.model.OsAndRuntime

@Service(Service.Level.PROJECT)
class ProfilingConfigurationsManager(private val project: Project) : LifetimedService() {
    companion object {
        fun getInstance(project: Project): ProfilingConfigurationsManager = project.service()

        private fun tryGetInstance(project: Project): ProfilingConfigurationsManager? = project.serviceOrNull()
    }

    val runConfigurationOsAndRuntime: IProperty<OsAndRuntime?> = Property(null)
    private val currentRunConfiguration: Property<RunnerAndConfigurationSettings?> = Property(null)
    private val activeRuntimeConfigurationsNullable = Property<List<ConfigurationView>?>(null)
    private val activeOsAndRuntimeProfileConfiguration = Property<ConfigurationId?>(null)
    val selectedConfigurationView: IPropertyView<ConfigurationView?> = compose(activeRuntimeConfigurationsNullable,
            activeOsAndRuntimeProfileConfiguration) { configurations,
                                                      profileConfigurationId ->
        configurations?.findLast { it.configurationId == profileConfigurationId }
    }

    init {
        val runConfigToOsAndRuntime = RunConfigurationToOsAndRuntimeCacheService.getInstance(
                project)

        runConfigToOsAndRuntime.updates.advise(serviceLifetime) { event ->
            if (event.key == currentRunConfiguration.value?.uniqueID) {
                runConfigurationOsAndRuntime.value = event.newValueOpt
            }
        }

        currentRunConfiguration.advise(serviceLifetime) { runnerAndConfigurationSettings ->
            runConfigurationOsAndRuntime.value = runConfigToOsAndRuntime[runnerAndConfigurationSettings?.uniqueID]
        }
    }

    fun runProfiling(dataContext: DataContext, profilingType: ExecutorType?) {
        val settings = RunManager.getInstance(project).selectedConfiguration ?: return
        val type = profilingType ?: return
        val configurationView = selectedConfigurationView.value ?: error("")
        settings.runProfiling(dataContext, type, settings.createDotProfilerData(project, configurationView))
    }

    // Without a known OS and runtime there is no active profiling configuration
    private fun updateActiveRuntimeProfileConfiguration(host: DotProfilingConfigurationsHost) {
        val osAndRuntime = runConfigurationOsAndRuntime.value
        if (osAndRuntime == null) {
            activeOsAndRuntimeProfileConfiguration.value = null
            return
        }
        activeOsAndRuntimeProfileConfiguration.value = host.getActiveConfiguration(osAndRuntime)
    }

    private fun updateConfigurationsNullable(host: DotProfilingConfigurationsHost) {
        val osAndRuntime = runConfigurationOsAndRuntime.value
        if (osAndRuntime == null) {
            activeRuntimeConfigurationsNullable.value = null
            return
        }
        activeRuntimeConfigurationsNullable.value = host.getAllConfigurations(osAndRuntime)
    }
}
