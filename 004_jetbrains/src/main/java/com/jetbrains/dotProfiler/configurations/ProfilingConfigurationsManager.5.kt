package com.jetbrains.dotProfiler.configurations

import com.intellij.execution.RunManagerListener
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.util.UserDataHolder
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.threading.coroutines.launch
import com.jetbrains.rider.model.DotProfilingConfigurationsHost
import com.jetbrains.rider.protocol.protocol

@Service(Service.Level.PROJECT)
internal class ProfilingConfigurationsManager(
    private val project: Project,
) : LifetimedService() {

    private val currentRunConfiguration = Property<RunnerAndConfigurationSettings?>(null)

    class ProtocolListener : SolutionExtListener<DotProfilingConfigurationsHost> {
        override fun extensionCreated(lifetime: Lifetime, project: Project, model: DotProfilingConfigurationsHost) {
            val manager = tryGetInstance(project) ?: return
            val baseLifetime = project.lifetime
            manager.currentRunConfiguration.view(lifetime) { lt, configuration ->
                model.runConfiguration.set(lt, CanonicalConfiguration.createInstance(project, baseLifetime, configuration))
            }
        }
    }

    class MyRunManagerListener(val project: Project) : RunManagerListener {
        override fun runConfigurationChanged(settings: RunnerAndConfigurationSettings) {
            if (project.isDefault)
                return
            (project as UserDataHolder).lifetime.launch(project.protocol.scheduler) {
                // clear first so that the new value is always propagated
                tryGetInstance(this@MyRunManagerListener.project)?.let {
                    it.currentRunConfiguration.set(null)
                    it.currentRunConfiguration.set(settings)
                }
            }
        }
    }
}
