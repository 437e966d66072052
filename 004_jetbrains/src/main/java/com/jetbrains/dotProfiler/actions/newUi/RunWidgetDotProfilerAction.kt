package com.jetbrains.dotProfiler.actions.newUi

import com.intellij.execution.RunManager
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.jetbrains.dotProfiler.actions.dotProfilerFullUpdate
import com.jetbrains.dotProfiler.configurations.RunConfigurationToOsAndRuntimeCacheService
import com.jetbrains.dotProfiler.actions.profile.showProfilingConfigurationsEditorDialog
import com.jetbrains.dotProfiler.setActiveProfileConfigurationForCurrentRuntime
import com.jetbrains.rider.model.ProfilingAction
import com.jetbrains.rider.model.dotProfilingConfigurationsHost
import com.jetbrains.rider.projectView.solution

/**
 * The run widget's profiling entry: the run configuration that the widget's popup step is for, and the slot that
 * keeps its chosen profiling configuration.
 */
object RunWidgetDotProfilerAction {
    /** The widget's popup step is for the selected run configuration. */
    fun getPopupStepRunConfiguration(e: AnActionEvent): RunnerAndConfigurationSettings? =
        e.project?.let { RunManager.getInstance(it).selectedConfiguration }

    /** The widget keeps one slot per run configuration, named after it. */
    fun getConfigurationId(configuration: RunConfiguration): String = "runWidget:${configuration.name}"
}

/**
 * Opens the profiling configurations editor for the OS and runtime of the widget's run configuration; OK makes the
 * choice active.
 */
class RunWidgetDotProfilerEditConfigurationsAction : DumbAwareAction("Edit Profiling Configurations...") {
    override fun update(e: AnActionEvent) {
        dotProfilerFullUpdate(e)
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val settings = RunWidgetDotProfilerAction.getPopupStepRunConfiguration(e) ?: return
        val osAndRuntime = RunConfigurationToOsAndRuntimeCacheService.getInstance(project)[settings.configuration]
        val host = project.solution.dotProfilingConfigurationsHost
        showProfilingConfigurationsEditorDialog(project, ProfilingAction.Profile, osAndRuntime, null,
            { host.setActiveProfileConfigurationForCurrentRuntime(project, it?.id) }, null, null, null)
    }
}
