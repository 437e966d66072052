/*
 * Base for toolbar and menu actions that start profiling the selected run configuration. Its
 * update walks an ordered chain of checks and hands the presentation to exactly one abstract hook,
 * which a subclass fills in. The chain checks, in order: the project, the host's canStartProfiling
 * property, the selected run configuration, the selected profiling configuration, whether
 * profiling can start, and that configuration's availability. Performing the action either runs
 * profiling at once or opens the configuration editor, with a callback that starts profiling
 * afterwards.
 */
package com.jetbrains.dotTrace.actions.profile

import com.intellij.execution.RunManager
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.project.Project
import com.jetbrains.dotTrace.actions.DotTraceAnAction
import com.jetbrains.dotTrace.actions.dotTraceFullUpdate
import com.jetbrains.dotTrace.profiling.configurations.ProfilingConfigurationsManager
import com.jetbrains.dotTrace.profiling.configurations.getProfileConfigIcon
import com.jetbrains.rd.util.reactive.hasTrueValue
import com.jetbrains.rd.util.reactive.hasValue
import com.jetbrains.rider.model.ProfilingAction
import com.jetbrains.rider.model.dotTraceHost
import com.jetbrains.rider.projectView.solution

abstract class RunProfilingActionBase(text : String  = "") : DotTraceAnAction(text) {

  override fun update(event: AnActionEvent) {
    // When the shared update check fails, the presentation is left untouched.
    if (!dotTraceFullUpdate(event)) return

    val presentation = event.presentation
    presentation.icon = AllIcons.Actions.Profile
    // Defaults are set before the hooks run, so a hook only changes what differs.
    presentation.setEnabledAndVisible(true)

    val project = event.project

    if (project == null || project.isDisposed) {
      noProject(presentation)
      return
    }

    val profilingConfigurationsManager = ProfilingConfigurationsManager.getInstance(project)
    // Any selected configuration's icon replaces the default even when a later check disables the
    // action.
    val profilingConfiguration = profilingConfigurationsManager.selectedConfigurationView.value
    if (profilingConfiguration != null) {
      presentation.icon = profilingConfiguration.getProfileConfigIcon(project)
    }

    val canStartProfiling = project.solution.dotTraceHost.canStartProfiling
    // A property with no value yet is reported through the same hook as a missing project.
    if (!canStartProfiling.hasValue) {
      noProject(presentation)
      return
    }

    val currentRunConfiguration = RunManager.getInstance(project).selectedConfiguration
    if(currentRunConfiguration == null) {
      noRunConfiguration(presentation)
      return
    }

    if (profilingConfiguration == null) {
      noProfilingConfiguration(presentation)
      return
    }

    // Example: run configuration "App", a selected profiling configuration, and canStartProfiling
    // false leads to profilingIsRunning with "App" and that configuration's name.
    if (!canStartProfiling.hasTrueValue) {
      profilingIsRunning(presentation, currentRunConfiguration.name, profilingConfiguration.name)
      return
    }

    // Reached only when profiling can start, so unavailability is reported after the running
    // state.
    if (!profilingConfiguration.isAvailable) {
      notAvailableProfilingConfiguration(presentation, currentRunConfiguration.name, profilingConfiguration.name)
      return
    }

    active(presentation, currentRunConfiguration.name, profilingConfiguration.name)
  }

  protected abstract fun noProject(presentation: Presentation)
  protected abstract fun noRunConfiguration(presentation: Presentation)
  protected abstract fun profilingIsRunning(presentation: Presentation, runConfigurationName: String, profilingConfigurationName: String)
  protected abstract fun noProfilingConfiguration(presentation: Presentation)
  protected abstract fun notAvailableProfilingConfiguration(presentation: Presentation, runConfigurationName: String, profilingConfigurationName: String)
  protected abstract fun active(presentation: Presentation, runConfigurationName: String, profilingConfigurationName: String)

  /**
   * Nothing happens for a missing or disposed project.
   */
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project
    if (project != null && !project.isDisposed) {
      val profilingConfigurationsManager = ProfilingConfigurationsManager.getInstance(project)
      perform(project, profilingConfigurationsManager, e.dataContext)
    }
  }

  private fun perform(project: Project,
                      profilingConfigurationsManager: ProfilingConfigurationsManager,
                      dataContext: DataContext) {
    val profilingConfiguration = profilingConfigurationsManager.selectedConfigurationView.value

    // Runs directly only for an available selected configuration. Otherwise the user is first sent
    // to the editor dialog.
    val runProfiling = profilingConfiguration != null && profilingConfiguration.isAvailable

    when {
      // The callback ignores the id and icon it receives and calls runProfiling with the same data
      // context, after the dialog has saved the choice.
      runProfiling -> profilingConfigurationsManager.runProfiling(dataContext)
      else -> showProfilingConfigurationsEditorDialog(project, ProfilingAction.Profile, ProfileButtonAction { _, _ ->
        profilingConfigurationsManager.runProfiling(dataContext)
      })
    }
  }
}
