/*
 * Builds the run widget's popup of profiling configurations for the selected run configuration and
 * decides when that popup is shown. getChildren resolves the run configuration from the popup step
 * and maps it to an OS and runtime through a per-project cache. It then turns each profiling
 * configuration for that runtime into an action that activates it and starts profiling. update
 * reuses getChildren to hide the chooser when no configuration exists.
 */
package com.jetbrains.dotProfiler.actions.newUi

import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Separator
import com.jetbrains.dotProfiler.actions.DotProfilerPopupActionGroup
import com.jetbrains.dotProfiler.actions.dotProfilerFullUpdate
import com.jetbrains.dotProfiler.actions.runToolbar.RunToolbarDotProfilerProfileConfigurationService
import com.jetbrains.dotProfiler.configurations.RunConfigurationToOsAndRuntimeCacheService
import com.jetbrains.dotProfiler.configurations.getProfileConfigIcon
import com.jetbrains.dotProfiler.getAllConfigurations
import com.jetbrains.dotProfiler.notSupported
import com.jetbrains.dotProfiler.setActiveProfileConfigurationForCurrentRuntime
import com.jetbrains.rd.util.reactive.hasTrueValue
import com.jetbrains.rider.model.OsAndRuntime
import com.jetbrains.rider.model.dotProfilingConfigurationsHost
import com.jetbrains.rider.projectView.solution

open class RunWidgetDotProfilerConfigurationChooser : DotProfilerPopupActionGroup() {

    /**
     * Created once per instance and prepended to every non-empty child list: an
     * edit-configurations entry followed by a separator.
     */
    private val editConfigurations: Array<AnAction> =
        arrayOf(RunWidgetDotProfilerEditConfigurationsAction(), Separator())

    override fun getRunConfiguration(e: AnActionEvent): RunnerAndConfigurationSettings? =
        RunWidgetDotProfilerAction.getPopupStepRunConfiguration(e)

    override fun getEditConfigurations(e: AnActionEvent): Array<AnAction> = editConfigurations

    override fun getChildren(e: AnActionEvent?): Array<AnAction> {
        // A null event, or a missing project, run configuration or cached OS/runtime, each yields
        // an empty popup.
        val event = e ?: return emptyArray()
        val project = event.project ?: return emptyArray()

        val runConfig = getRunConfiguration(event) ?: return emptyArray()
        val config = runConfig.configuration


        val service = RunToolbarDotProfilerProfileConfigurationService.getInstance(project)


        val configOsAndRuntime =
            RunConfigurationToOsAndRuntimeCacheService
                .getInstance(project)[config] ?: return emptyArray()
        val configs = project.solution.dotProfilingConfigurationsHost
            .getAllConfigurations(configOsAndRuntime) ?: emptyList()
        val configurations = configs.map { view ->
            object : AnAction(view.name, null, view.getProfileConfigIcon()) {
                override fun actionPerformed(e: AnActionEvent) {
                    // The chosen configuration is made active for the current runtime before
                    // profiling starts with it.
                    setActiveProfileConfigurationForCurrentRuntime(project.solution.dotProfilingConfigurationsHost, project, view.id)

                    service.runProfiling(runConfig, RunWidgetDotProfilerAction.getConfigurationId(config), view, e.dataContext)
                }
            }
        }

        // Edit entries appear only alongside at least one configuration, so an empty list gives an
        // empty popup rather than a lone edit action.
        if (configurations.isNotEmpty()) {
            return getEditConfigurations(event) + configurations
        }
        return emptyArray()
    }

    override fun update(event: AnActionEvent) {
        event.presentation.isEnabledAndVisible = dotProfilerFullUpdate(event)
        if (!event.presentation.isEnabledAndVisible) return

        val project = event.project ?: return
        if (project.isDisposed) return

        val canStart = project.solution.dotProfilingConfigurationsHost.canStartProfiling
        // Enabled only while the host's canStartProfiling property holds true; visibility is
        // decided below.
        event.presentation.isEnabled = event.presentation.isEnabled && canStart.hasTrueValue

        // Without a run configuration there is nothing to profile, so the chooser is hidden
        val runConfiguration = getRunConfiguration(event) ?: run {
            event.presentation.isVisible = false
            return
        }
        val config = runConfiguration.configuration
        val osAndRuntime = RunConfigurationToOsAndRuntimeCacheService.getInstance(project)[config]
        // With no cached OS/runtime the chooser stays visible but disabled.
        if (osAndRuntime == null) {
            event.presentation.isVisible = true
            event.presentation.isEnabled = false
            return
        }

        // A non-empty child list holds the two edit entries plus the configurations, e.g. one
        // configuration gives 3 > 1, while none gives 0, so this checks that at least one
        // configuration exists.
        val hasDotProfiler = osAndRuntime != OsAndRuntime.notSupported && getChildren(event).count() > 1
        event.presentation.isVisible = hasDotProfiler
    }

    /**
     * Runs update, and the getChildren call inside it, on a background thread.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}
