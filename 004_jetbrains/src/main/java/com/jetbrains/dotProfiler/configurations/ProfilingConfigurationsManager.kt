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
class ProfilingConfigurationsManager(private val project: Project)  : LifetimedService() {
    companion object {
        fun getInstance(project: Project): ProfilingConfigurationsManager  = project.service()
        private fun tryGetInstance(project: Project): ProfilingConfigurationsManager? = project.serviceOrNull()
    }

    val selectedConfigurationView: IPropertyView<ConfigurationView?>

    val runConfigurationOsAndRuntime: IProperty<OsAndRuntime?> = Property(null)
    private val currentRunConfiguration = Property<RunnerAndConfigurationSettings?>(null)

    private val activeRuntimeConfigurationsNullable = Property<List<ConfigurationView>?>(null)
    private val activeOsAndRuntimeProfileConfiguration = Property<ConfigurationId?>(null)

    init {
        val runConfigurationToOsAndRuntimeCache = RunConfigurationToOsAndRuntimeCacheService.getInstance(project)

        // Refresh the OS/runtime when the cached entry of the current run configuration changes
        runConfigurationToOsAndRuntimeCache.updates.advise(serviceLifetime) { event ->
            if (event.key == currentRunConfiguration.value)
                runConfigurationOsAndRuntime.set(event.newValueOpt)
        }

        currentRunConfiguration.advise(serviceLifetime) { settings ->
            runConfigurationOsAndRuntime.set(settings?.let { config -> runConfigurationToOsAndRuntimeCache.getOsAndRuntime(config) })
        }

        selectedConfigurationView = activeRuntimeConfigurationsNullable.compose(activeOsAndRuntimeProfileConfiguration) { list, id ->
            when {
                list == null -> null
                id == null -> null
                else -> list.find { it.id == id } ?: list.firstOrNull()
            }
        }
    }

    fun runProfiling(dataContext: DataContext, profilingType: ExecutorType?) {
        val settings = RunManager.getInstance(project).selectedConfiguration ?: return
        val type = profilingType ?: return
        val configuration = selectedConfigurationView.value ?: error("")

        com.jetbrains.dotProfiler.runProfiling(settings, dataContext, type, createDotProfilerData(settings, project, configuration))
    }

    private fun updateActiveRuntimeProfileConfiguration(host: DotProfilingConfigurationsHost) {
        val runtime = runConfigurationOsAndRuntime.value
        if (runtime == null) {
            activeOsAndRuntimeProfileConfiguration.value = null
        } else {
            activeOsAndRuntimeProfileConfiguration.value = host.getActiveConfiguration(runtime)
        }
    }

    private fun updateConfigurationsNullable(host: DotProfilingConfigurationsHost) {
        val runtime = runConfigurationOsAndRuntime.value
        if (runtime == null) {
            activeRuntimeConfigurationsNullable.value = null
        } else {
            activeRuntimeConfigurationsNullable.value = host.getAllConfigurations(runtime)
        }
    }

}
