/*
 * Keeps the solution's dotTrace host in step with the IDE. It mirrors the host's list of profile
 * configurations and exposes the one whose id matches the host's active id. It also pushes the
 * current OS and the selected run configuration's runtime back to the host. That push happens once
 * at construction and again when the selected configuration is changed or reselected, or when the
 * solution's runnable projects change. Profiling is started by running the selected run
 * configuration through the profiling executor.
 */
package com.jetbrains.dotTrace.profiling.configurations

import com.intellij.execution.Executor
import com.intellij.execution.ProgramRunnerUtil
import com.intellij.execution.RunManager
import com.intellij.execution.RunManagerListener
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.components.getComponent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SystemInfo
import com.jetbrains.dotTrace.DotNetProfilingRunner
import com.jetbrains.dotTrace.ProfilingExecutor
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.compose
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rdclient.util.idea.LifetimedProjectComponent
import com.jetbrains.rider.model.ConfigurationView
import com.jetbrains.rider.model.Os
import com.jetbrains.rider.model.OsAndRuntime
import com.jetbrains.rider.model.Runtime
import com.jetbrains.rider.model.dotTraceHost
import com.jetbrains.rider.model.runnableProjectsModel
import com.jetbrains.rider.projectView.solution

class ProfilingConfigurationsManager(project: Project) : LifetimedProjectComponent(project) {

    /**
     * Stays null until the host's configuration list first flows in, and while it is null the
     * selected view is null too.
     */
    private val configurationsNullable: Property<List<ConfigurationView>?> = Property(null)
    val selectedConfigurationView: IPropertyView<ConfigurationView?>

    /**
     * Fixed once per instance, and any platform other than the three checked maps to Os.Unknown.
     */
    private val os = when {
        SystemInfo.isWindows -> Os.Windows
        SystemInfo.isLinux -> Os.Linux
        SystemInfo.isMac -> Os.MacOs
        else -> Os.Unknown
    }

    init {
        project.solution.dotTraceHost.allProfileConfigurations.flowInto(
                componentLifetime,
                configurationsNullable)

        // Recomputed whenever either the list or the active id changes. For example, active id 3
        // with configurations of ids 1 and 2 yields null, as does a list that has not arrived yet.
        selectedConfigurationView = configurationsNullable.compose(
                project.solution.dotTraceHost.activeProfileConfiguration
        ) { configurations, activeConfiguration ->
            configurations?.find { it.id == activeConfiguration }
        }

        updateOsAndRuntimeWhenRunConfigurationChanges(project)
    }

    fun runProfiling(dataContext: DataContext? = null) {
        val runManager = RunManager.getInstance(project)
        // Does nothing when no run configuration is selected or no ProfilingExecutor extension is
        // registered.
        val runConfiguration = runManager.selectedConfiguration ?: return
        val executor = Executor.EXECUTOR_EXTENSION_NAME
                .findExtension(ProfilingExecutor::class.java) ?: return
        ProgramRunnerUtil.executeConfiguration(runConfiguration, executor)
    }

    companion object {
        fun getInstance(project: Project): ProfilingConfigurationsManager = project.getComponent()

        private val logger = Logger.getInstance(ProfilingConfigurationsManager::class.java)
    }

    private fun updateOsAndRuntimeWhenRunConfigurationChanges(project: Project) {
        val runManager = RunManager.getInstance(project)
        // Pushes the state for the current selection at once, so the host has an OS and runtime
        // before any listener fires.
        onRunConfigurationChange(runManager.selectedConfiguration)
        val connection = project.messageBus.connect()
        connection.subscribe(
                RunManagerListener.TOPIC,
                object : RunManagerListener {
                    override fun runConfigurationChanged(settings: RunnerAndConfigurationSettings) {
                        // Edits to configurations other than the selected one are ignored, and the
                        // identity check requires the exact selected settings object.
                        if (settings === runManager.selectedConfiguration)
                            onRunConfigurationChange(settings)
                    }

                    // A null selection is passed through and ends up as Runtime.NotSupported.
                    override fun runConfigurationSelected(settings: RunnerAndConfigurationSettings?) {
                        onRunConfigurationChange(settings)
                    }
                })
        // Any change in the solution's runnable projects re-evaluates the runtime of whichever
        // configuration is selected at that moment.
        project.solution.runnableProjectsModel.projects.advise(componentLifetime) {
            onRunConfigurationChange(runManager.selectedConfiguration)
        }
    }

    private fun getAppRuntime(settings: RunnerAndConfigurationSettings?): Runtime {
        // A missing selection or configuration yields Runtime.NotSupported, so the host never
        // receives a null runtime.
        val configuration = settings?.configuration ?: return Runtime.NotSupported
        return DotNetProfilingRunner.getAppRuntime(configuration)
    }

    private fun onRunConfigurationChange(settings: RunnerAndConfigurationSettings?) {
        val runtime = getAppRuntime(settings)
        // Pairs the OS fixed at construction with the freshly computed runtime and overwrites the
        // host's value.
        project.solution.dotTraceHost.osAndRuntime.set(OsAndRuntime(os, runtime))
    }
}
