/*
 * Decides how a shared "profile" toolbar action looks and starts a profiling run for the selected
 * run configuration. `update` runs a fixed sequence of checks (project, backend readiness, run
 * configuration, profiling configuration, running session, availability) and hands the first
 * failing case to one abstract hook, so subclasses only supply the wording and state for each
 * case. `actionPerformed` reads the selected profiling configuration from
 * `ProfilingConfigurationsManager`. If that configuration is usable, it starts profiling directly;
 * otherwise it opens the configurations editor so the user can pick one first.
 */
package com.jetbrains.dotProfiler.actions.profile

import com.intellij.execution.RunManager
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsActions
import com.jetbrains.dotProfiler.actions.DotProfilerAnAction
import com.jetbrains.dotProfiler.actions.attach.profileButtonPresentation
import com.jetbrains.dotProfiler.actions.dotProfilerFullUpdate
import com.jetbrains.dotProfiler.configurations.ProfilingConfigurationsManager
import com.jetbrains.dotProfiler.configurations.profileConfigIcon
import com.jetbrains.dotProfiler.setActiveProfileConfigurationForCurrentRuntime
import com.jetbrains.rd.util.reactive.hasTrueValue
import com.jetbrains.rd.util.reactive.hasValue
import com.jetbrains.rider.model.ProfilingAction
import com.jetbrains.rider.model.dotProfilingConfigurationsHost
import com.jetbrains.rider.projectView.solution

/**
 * Subclasses implement one hook per presentation state; exactly one hook is called per `update`
 * unless `dotProfilerFullUpdate` returns false.
 */
internal abstract class RunProfilingActionBase(@NlsActions.ActionText text: String = "") : DotProfilerAnAction(text) {

    override fun update(event: AnActionEvent) {
        if (!dotProfilerFullUpdate(event)) return
        val presentation = event.presentation
        presentation.icon = AllIcons.Actions.Profile
        // Enabled and visible is the default; each hook below can change it.
        presentation.isEnabledAndVisible = true
        val project = event.project
        // A disposed project is reported the same way as a missing one.
        if (project == null || project.isDisposed) {
            noProject(presentation)
            return
        }
        val profilingConfig = ProfilingConfigurationsManager.getInstance(project).selectedConfigurationView.value
        // The profiling configuration's icon replaces the default even when a later check fails.
        profilingConfig?.let { presentation.icon = it.profileConfigIcon }
        val canStartProfiling = project.solution.dotProfilingConfigurationsHost.canStartProfiling
        // An unset `canStartProfiling` value is handled the same as a missing project.
        if (!canStartProfiling.hasValue) {
            noProject(presentation)
            return
        }
        // The run configuration is checked before the profiling configuration, so when both are
        // missing only `noRunConfiguration` is called.
        val runConfig = getSelectedConfiguration(event)
        if (runConfig == null) {
            noRunConfiguration(presentation)
            return
        }
        if (profilingConfig == null) {
            noProfilingConfiguration(presentation)
            return
        }
        // Profiling can't be started while a session is already running
        if (!canStartProfiling.hasTrueValue) {
            profilingIsRunning(presentation, runConfig.name, profilingConfig.name)
            return
        }
        // This is checked after the running-session check, so an unavailable configuration is
        // still reported as "running" while a session is in progress.
        if (!profilingConfig.isAvailable) {
            notAvailableProfilingConfiguration(presentation, runConfig.name, profilingConfig.name)
            return
        }
        active(presentation, runConfig.name, profilingConfig.name)
    }

    /**
     * Returns the run configuration selected in `RunManager`, or null when the event has no
     * project.
     */
    fun getSelectedConfiguration(event: AnActionEvent): RunnerAndConfigurationSettings? {
        val project = event.project ?: return null
        return RunManager.getInstance(project).selectedConfiguration
    }

    protected abstract fun notAvailableProfilingConfiguration(
        presentation: Presentation,
        runConfigurationName: String,
        profilingConfigurationName: String
    )

    protected abstract fun noProfilingConfiguration(presentation: Presentation)

    protected abstract fun profilingIsRunning(presentation: Presentation, runConfigurationName: String, profilingConfigurationName: String)

    protected abstract fun active(presentation: Presentation, runConfigurationName: String, profilingConfigurationName: String)

    protected abstract fun noProject(presentation: Presentation)

    protected abstract fun noRunConfiguration(presentation: Presentation)

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        if (project.isDisposed) return
        val profilerService = ProfilingConfigurationsManager.getInstance(project)
        val dataContext = e.dataContext
        perform(project, profilerService, dataContext)
    }

    private fun perform(
        project: Project,
        profilerService: ProfilingConfigurationsManager,
        dataContext: DataContext
    ) {
        val selectedConfig = profilerService.selectedConfigurationView.value
        // A missing or unavailable configuration opens the editor dialog instead of failing to
        // run.
        if (selectedConfig == null || !selectedConfig.isAvailable) {
            val host = project.solution.dotProfilingConfigurationsHost
            showProfilingConfigurationsEditorDialog(
                project,
                ProfilingAction.Profile,
                profilerService.runConfigurationOsAndRuntime.value,
                null,
                {
                    // Called when the selection in the dialog changes; a null selection clears the
                    // active configuration for the current runtime.
                    host.setActiveProfileConfigurationForCurrentRuntime(project, it?.id)
                },
                null,
                ProfileButton(profileButtonPresentation) {
                    // The Profile button first makes the chosen configuration active, then runs it
                    // with that configuration's executor type.
                    host.setActiveProfileConfigurationForCurrentRuntime(project, it.id)
                    profilerService.runProfiling(dataContext, it.executorType)
                },
                null
            )
            return
        }
        // Usable configuration: profiling starts right away with its executor type.
        profilerService.runProfiling(dataContext, selectedConfig.executorType)
    }

    /**
     * `update` runs on a background thread rather than the UI thread.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}
