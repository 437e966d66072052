package com.jetbrains.dotProfiler.configurations

import com.intellij.execution.RunManager
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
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

        private fun tryGetInstance(project: Project): ProfilingConfigurationsManager? =
            project.getService(ProfilingConfigurationsManager::class.java)
    }

    private val activeRuntimeConfigurationsNullable = Property<List<ConfigurationView>?>(null)
    private val activeOsAndRuntimeProfileConfiguration = Property<ConfigurationId?>(null)

    val selectedConfigurationView: IPropertyView<ConfigurationView?> = activeRuntimeConfigurationsNullable.compose(activeOsAndRuntimeProfileConfiguration) { configurationsList, id ->
        configurationsList?.firstOrNull { it.id == id }
    }

    val runConfigurationOsAndRuntime: IProperty<OsAndRuntime?> = Property(null)

    private val currentRunConfiguration = Property<RunnerAndConfigurationSettings?>(null)

    init {
        val service = RunConfigurationToOsAndRuntimeCacheService.getInstance(project)
        service.updates.advise(serviceLifetime) { event ->
            if (event.key === currentRunConfiguration.value ?: return@advise) {
                val osAndRuntime = event.newValueOpt
                runConfigurationOsAndRuntime.set(osAndRuntime)

                // recompute existing configurations
                if (osAndRuntime != null) {
                    val host = osAndRuntime.host
                    updateActiveRuntimeProfileConfiguration(host)
                    updateConfigurationsNullable(host)
                }
            }
        }

        currentRunConfiguration.advise(serviceLifetime) { newRunConfiguration ->
            if (newRunConfiguration == null) {
                activeRuntimeConfigurationsNullable.set(null)
                runConfigurationOsAndRuntime.set(null)
                activeOsAndRuntimeProfileConfiguration.set(null)
                return@advise
            }
            val profilingConfigurations = service.getOrCompute(newRunConfiguration)
            runConfigurationOsAndRuntime.set(profilingConfigurations)

            if (profilingConfigurations != null) {
                val host = profilingConfigurations.host

                updateActiveRuntimeProfileConfiguration(host)
                updateConfigurationsNullable(host)
            }
        }
    }

    fun runProfiling(
        dataContext: DataContext,
        profilingType: ExecutorType?
    ) {
        val runManager = RunManager.getInstance(project)
        val selectedConfiguration = runManager.selectedConfiguration ?: return
        val workingProfiling = profilingType ?: return
        val selectedProfilingConfiguration = checkNotNull(selectedConfigurationView.value)

        val data = createDotProfilerData(selectedConfiguration, project, selectedProfilingConfiguration)
        runProfiling(selectedConfiguration, dataContext, workingProfiling, data)
    }

    private fun updateConfigurationsNullable(host: DotProfilingConfigurationsHost) {
        val local = runConfigurationOsAndRuntime.value
        if (local == null) {
            activeRuntimeConfigurationsNullable.set(null)
            return
        }
        activeRuntimeConfigurationsNullable.set(getAllConfigurations(host, local))
    }

    private fun updateActiveRuntimeProfileConfiguration(
        host: DotProfilingConfigurationsHost,
    ) {
        val local = runConfigurationOsAndRuntime.value
        if (local == null) {
            activeOsAndRuntimeProfileConfiguration.set(null)
            return
        }
        activeOsAndRuntimeProfileConfiguration.set(getActiveConfiguration(host, local))
    }

}
