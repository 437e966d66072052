/*
 * Builds a popup of profiling configurations for the run configuration chosen in the run widget,
 * and decides whether that popup is shown. getChildren finds the project, the run configuration
 * and its cached OS and runtime. It then asks the profiling host for configurations matching that
 * runtime and wraps each one in an action that makes it active and starts profiling through the
 * toolbar service. update repeats these lookups by calling getChildren to decide visibility.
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
     * Created once per chooser and reused for every popup, so each call returns the same action
     * objects.
     */
    private val editConfigurations: Array<AnAction> = arrayOf(RunWidgetDotProfilerEditConfigurationsAction(), Separator())

    override fun getRunConfiguration(e: AnActionEvent): RunnerAndConfigurationSettings? = RunWidgetDotProfilerAction.getPopupStepRunConfiguration(e)

    override fun getEditConfigurations(e: AnActionEvent): Array<AnAction> {
        return editConfigurations
    }

    override fun getChildren(e: AnActionEvent?): Array<AnAction> {
        if (e == null) return arrayOf()
        val project = e.project ?: return arrayOf()
        val configuration = getRunConfiguration(e) ?: return arrayOf()
        val service = RunToolbarDotProfilerProfileConfigurationService.getInstance(project)

        // Without a cached OS and runtime the configurations cannot be filtered, so the popup
        // stays empty.
        val osAndRuntime = RunConfigurationToOsAndRuntimeCacheService.getInstance(project).get(configuration.configuration) ?: return arrayOf()

        val children = project.solution.dotProfilingConfigurationsHost.getAllConfigurations(osAndRuntime)?.map { configurationView ->
            object : AnAction(configurationView.name, null, getProfileConfigIcon(configurationView)) {
                override fun actionPerformed(e: AnActionEvent) {
                    // The chosen profiling configuration becomes active for the current runtime,
                    // then profiling starts for the same run configuration under its computed id.
                    project.solution.dotProfilingConfigurationsHost.setActiveProfileConfigurationForCurrentRuntime(project, configurationView.id)

                    val id = RunWidgetDotProfilerAction.getConfigurationId(configuration.configuration)
                    service.runProfiling(configuration, id, configurationView, e.dataContext)
                }
            }
        } ?: return arrayOf()

        // With N configurations the result has N + 2 entries (edit action plus separator). An
        // empty list gives an empty array rather than a lone edit entry.
        return if (children.isNotEmpty()) getEditConfigurations(e) + children else arrayOf()
    }

    override fun update(event: AnActionEvent) {
        event.presentation.isEnabledAndVisible = dotProfilerFullUpdate(event)
        if (!event.presentation.isEnabledAndVisible) return

        val project = event.project ?: return
        if (project.isDisposed) return

        val canStartProfiling = project.solution.dotProfilingConfigurationsHost.canStartProfiling
        // Stays enabled only if the full update allowed it and the host's canStartProfiling
        // property holds true.
        event.presentation.isEnabled = event.presentation.isEnabled && canStartProfiling.hasTrueValue

        val runSettings = getRunConfiguration(event)
        val configuration = runSettings?.configuration ?: run {
            event.presentation.isVisible = false
            return
        }

        val osAndRuntime = RunConfigurationToOsAndRuntimeCacheService.getInstance(project).get(configuration)
        // An unknown runtime leaves the action shown but disabled, whereas a missing run
        // configuration hides it.
        if (osAndRuntime == null) {
            event.presentation.isVisible = true
            event.presentation.isEnabled = false
            return
        }

        // A non-empty child array always holds the edit action and separator, so size > 1 means at
        // least one configuration exists; one configuration gives size 3.
        val visible = osAndRuntime != OsAndRuntime.notSupported &&
                      getChildren(event).size > 1
        event.presentation.isVisible = visible
    }

    /**
     * Update runs on a background thread, which keeps the service and host lookups from
     * getChildren off the UI thread.
     */
    override fun getActionUpdateThread() = ActionUpdateThread.BGT
}
