package com.jetbrains.dotProfiler.configurations

import com.intellij.execution.RunManager
import com.intellij.execution.RunManagerListener
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.lifetime
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.threading.coroutines.launch
import com.jetbrains.rider.protocol.protocol

@Service(Service.Level.PROJECT)
class ProfilingConfigurationsManager(private val project: Project, private val currentRunConfiguration: Property<RunnerAndConfigurationSettings?>) : LifetimedService() {

    companion object {
        fun tryGetInstance(projectWithSolution: Project): ProfilingConfigurationsManager? {
            return projectWithSolution.getServiceIfCreated(ProfilingConfigurationsManager::class.java)
        }
    }

    class MyRunManagerListener(val project: Project) : RunManagerListener {
        override fun runConfigurationSelected(settings: RunnerAndConfigurationSettings?) {
            if (project.isDefault) return
            project.lifetime.launch(project.protocol.scheduler) {
                ProfilingConfigurationsManager.tryGetInstance(project)?.let { it.currentRunConfiguration.set(settings) }
            }
        }

        override fun stateLoaded(runManager: RunManager, isFirstLoadState: Boolean) {
            if (project.isDefault) return
            project.lifetime.launch(project.protocol.scheduler) {
                ProfilingConfigurationsManager.tryGetInstance(project)?.let { it.currentRunConfiguration.set(runManager.selectedConfiguration) }
            }
        }
    }
}
