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
import com.jetbrains.dotProfiler.configurations.getProfileConfigIcon
import com.jetbrains.dotProfiler.setActiveProfileConfigurationForCurrentRuntime
import com.jetbrains.rd.util.reactive.hasTrueValue
import com.jetbrains.rd.util.reactive.hasValue
import com.jetbrains.rider.model.ConfigurationView
import com.jetbrains.rider.model.ProfilingAction
import com.jetbrains.rider.model.getDotProfilingConfigurationsHost
import com.jetbrains.rider.projectView.solution

abstract class RunProfilingActionBase @JvmOverloads constructor(@NlsActions.ActionText text: String = "") : DotProfilerAnAction(text) {

  /**
   * Set the presentation for "active" state, which is when there is a run configuration selected and profiling can be started.
   */
  protected abstract fun active(presentation: Presentation, runConfigurationName: String, profilingConfigurationName: String)

  /**
   * Set the presentation for "no project" state, which is when there is no project open or it is disposed,
   * or when it is not yet known whether profiling can be started.
   */
  protected abstract fun noProject(presentation: Presentation)

  /**
   * Set the presentation for "no run configuration" state, which is when there is no run configuration selected.
   */
  protected abstract fun noRunConfiguration(presentation: Presentation)

  /**
   * Set the presentation for "profiling is running" state, which is when profiling cannot be started at the moment.
   */
  protected abstract fun profilingIsRunning(presentation: Presentation, runConfigurationName: String, profilingConfigurationName: String)

  /**
   * Set the presentation for "no profiling configuration" state, which is when no profiling configuration is selected.
   */
  protected abstract fun noProfilingConfiguration(presentation: Presentation)

  /**
   * Set the presentation for "not available profiling configuration" state, which is when the selected profiling configuration
   * is not available.
   */
  protected abstract fun notAvailableProfilingConfiguration(presentation: Presentation, runConfigurationName: String, profilingConfigurationName: String)

  override fun update(event: AnActionEvent) {
    //early return if some common conditions are not met
    if (!dotProfilerFullUpdate(event)) return

    val presentation = event.presentation
    presentation.icon = AllIcons.Actions.Profile
    presentation.isEnabledAndVisible = true
    val project = event.project
    if (project == null || project.isDisposed) return noProject(presentation)

    val configuration = ProfilingConfigurationsManager.getInstance(project).selectedConfigurationView.value //may be null if there are no configurations available
    if (configuration != null) {
      presentation.icon = configuration.getProfileConfigIcon()
    }

    val canStartProfiling = getDotProfilingConfigurationsHost(project.solution).canStartProfiling
    if (!canStartProfiling.hasValue) return noProject(presentation)

    val selectedRunConfiguration = getSelectedConfiguration(event) ?: return noRunConfiguration(presentation)
    if (configuration == null) return noProfilingConfiguration(presentation)

    val runConfigurationName = selectedRunConfiguration.name
    if (!canStartProfiling.hasTrueValue) return profilingIsRunning(presentation, runConfigurationName, configuration.name)

    if (!configuration.isAvailable) return notAvailableProfilingConfiguration(presentation, runConfigurationName, configuration.name)
    active(presentation, runConfigurationName, configuration.name)
  }

  /**
   * Returns the selected run configuration. May be null when there is no project or no run configuration is selected.
   */
  fun getSelectedConfiguration(event: AnActionEvent): RunnerAndConfigurationSettings? {
    val project = event.project ?: return null
    return RunManager.getInstance(project).selectedConfiguration
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    if (project.isDisposed) return

    val manager = ProfilingConfigurationsManager.getInstance(project)

    perform(project, manager, e.dataContext)
  }

  private fun perform(project: Project,
                      manager: ProfilingConfigurationsManager,
                      dataContext: DataContext) {
    // Do not show the dialog if the selected profiling configuration is available
    val profileConf: ConfigurationView? = manager.selectedConfigurationView.value
    if (profileConf != null && profileConf.isAvailable) {
      manager.runProfiling(dataContext, profileConf.executorType)
      return
    }

    //showDialog
    val host = getDotProfilingConfigurationsHost(project.solution)
    val onOk: (ConfigurationView) -> Unit = { selectedConfig ->
      setActiveProfileConfigurationForCurrentRuntime(host, project, selectedConfig.id)
      manager.runProfiling(dataContext, selectedConfig.executorType)
    }
    val defaultButton = ProfileButton(profileButtonPresentation, onOk)

    showProfilingConfigurationsEditorDialog(project, ProfilingAction.Profile,
                                            manager.runConfigurationOsAndRuntime.value, null, { selectedConfig ->
        setActiveProfileConfigurationForCurrentRuntime(host, project, selectedConfig?.id)
      }, null, defaultButton, null)
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }
}
