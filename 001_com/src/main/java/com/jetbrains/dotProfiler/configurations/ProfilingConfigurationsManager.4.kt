package com.jetbrains.dotProfiler.configurations

import com.intellij.execution.RunManagerListener
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.lifetime
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.threading.coroutines.launch
import com.jetbrains.rider.model.DotProfilingConfigurationsHost
import com.jetbrains.rider.protocol.protocol

@Service(Service.Level.PROJECT)
class ProfilingConfigurationsManager(private val project: Project) : LifetimedService() {
  fun getProfilingConfigurationSettings(): Property<RunnerAndConfigurationSettings?> {
    return currentRunConfiguration
  }

  private val currentRunConfiguration: Property<RunnerAndConfigurationSettings?> = Property(
    null
  )

  class ProtocolListener : SolutionExtListener<DotProfilingConfigurationsHost> {

    override fun extensionCreated(lifetime: Lifetime, project: Project, model: DotProfilingConfigurationsHost) {
      ProfilingConfigurationsManager.getInstance(project).startListeningToConfigurations(lifetime)
    }
  }

  class MyRunManagerListener(val project: Project) : RunManagerListener {
    override fun runConfigurationChanged(settings: RunnerAndConfigurationSettings) {
      if (project.isDefault) return
      // Reset to null first so listeners fire even when the same settings object is set again
      project.lifetime.launch(project.protocol.scheduler) {
        tryGetInstance(project)?.run {
          currentRunConfiguration.set(null)
          currentRunConfiguration.set(settings)
        }
      }
    }
  }

}
