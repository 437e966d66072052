/*
 * Builds the popup menu for picking the active profiling configuration, and opens the
 * configuration editor dialog. The menu is rebuilt each time it is requested: a fixed edit entry
 * and a separator, then one toggle entry for each configuration the dotTrace host model reports.
 * Each toggle entry writes its id into the host's active profile configuration property. The
 * editor function publishes a dialog model to the host and shows the dialog. After the dialog
 * closes, it saves, updates the active configuration for the given action kind, and can invoke the
 * caller's profile callback.
 */
package com.jetbrains.dotTrace.actions.profile

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.Toggleable
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.jetbrains.dotTrace.DotTraceBundle
import com.jetbrains.dotTrace.actions.DotTraceActionGroup
import com.jetbrains.dotTrace.profiling.configurations.getProfileConfigIcon
import com.jetbrains.dotTrace.profiling.configurations.ui.EditProfilingConfigurationsDialog
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rdclient.protocol.showProtocolBasedDialog
import com.jetbrains.rider.model.ConfigurationId
import com.jetbrains.rider.model.ConfigurationView
import com.jetbrains.rider.model.EditConfigurationsDialog
import com.jetbrains.rider.model.ProfilingAction
import com.jetbrains.rider.model.dotTraceHost
import com.jetbrains.rider.projectView.solution

import icons.RiderDotTraceIcons

/**
 * When useIconsForConfigurations is true, entries show the configuration's own icon; otherwise
 * they show a checked state for the active entry. The no-argument constructor picks the
 * checked-state style.
 */
class ProfilingConfigurationsActionGroup(private val useIconsForConfigurations: Boolean) : DotTraceActionGroup() {
  private val predefinedActions = arrayOf(EditAction, Separator())
  constructor() : this(false)
  init {
    isPopup = true
  }

  /**
   * The host's current list is read each time children are requested, so the menu reflects changes
   * without rebuilding the group.
   */
  override fun getChildren(e: AnActionEvent?): Array<AnAction> =
    predefinedActions + getConfigurations(e?.project)

  private fun getConfigurations(project: Project?): List<AnAction> {
    if (project == null) return emptyList()
    // If the host has not yet set the list, the menu holds only the edit entry and the separator.
    return (project.solution.dotTraceHost.allProfileConfigurations.valueOrNull ?: emptyList()).map {
      SetSelectedProfilingConfigurationAction(it, project.solution.dotTraceHost.activeProfileConfiguration, useIconsForConfigurations)
    }
  }

  /**
   * Reads and writes the shared host property directly, so selecting an entry is visible to every
   * other reader of the active profile configuration.
   */
  private class SetSelectedProfilingConfigurationAction(val configuration: ConfigurationView,
                                                        private val selectedConfigurationProperty: IProperty<ConfigurationId>,
                                                        private val useIconsForConfigurations: Boolean
  ) : DumbAwareAction(), Toggleable {
    override fun update(e: AnActionEvent) {
      e.presentation.text = configuration.name
      // The two styles are exclusive: in icon mode the selected state is never set. Without a
      // project the icon is null.
      if (useIconsForConfigurations) e.presentation.icon = e.project?.let { configuration.getProfileConfigIcon(it) }
      else e.presentation.putClientProperty("selected", isSelected)
    }

    override fun actionPerformed(e: AnActionEvent) {
      val project = e.project
      if (project != null && !project.isDisposed) {
        // Entries write nothing for a missing or disposed project.
        selectedConfigurationProperty.value = configuration.id
      }
    }

    /**
     * Computed on every call, so it follows changes to the property made elsewhere.
     */
    private val isSelected get() = selectedConfigurationProperty.value == configuration.id
  }

  private object EditAction : DumbAwareAction(
    DotTraceBundle.message("profiling.run.menu.editConfiguration.text"),
    DotTraceBundle.message("profiling.run.menu.editConfiguration.description"),
    AllIcons.Actions.EditSource) {
    override fun actionPerformed(e: AnActionEvent) {
      val project = e.project
      if (project != null && !project.isDisposed) {
        showProfilingConfigurationsEditorDialog(project, ProfilingAction.Profile)
      }
    }
  }
}

/**
 * The button action is optional. Without it, no profile button presentation is built and no
 * callback runs.
 */
fun showProfilingConfigurationsEditorDialog(project: Project,
                                            profilingActionKind: ProfilingAction,
                                            profileButtonAction: ProfileButtonAction? = null) {
  val host = project.solution.dotTraceHost
  val lifetimeDefinition = LifetimeDefinition()
  try {
    val lifetime = lifetimeDefinition.lifetime

    val dialogModel = EditConfigurationsDialog(profilingActionKind)

    // Publishing the model on the host property exposes it to the other side of the protocol while
    // the dialog is open.
    host.editConfigurationsDialog.value = dialogModel

    // Example: kind Attach with a button action yields an "Attach" presentation with the attach
    // icon. Kind UnitTests, or no button action, yields null.
    val profileActionPresentation = when (profileButtonAction) {
      null -> null
      else -> when (profilingActionKind) {
        ProfilingAction.Profile -> Presentation("Profile").apply {
          icon = AllIcons.Actions.Profile
        }
        ProfilingAction.Attach -> Presentation("Attach").apply {
          icon = RiderDotTraceIcons.MainWindow.MainMenuAttachment
        }
        ProfilingAction.UnitTests -> null

      }
    }

    val dialog = EditProfilingConfigurationsDialog(lifetime, project, dialogModel,
                                                   host.allTemplates,
                                                   profileActionPresentation)
    // The lines after this read the dialog's result, so they rely on this call returning once the
    // dialog has closed.
    showProtocolBasedDialog(dialog)

    val selectedId = dialogModel.selectedId.value
    val selectedConfig = dialogModel.configurations.find { it.id == selectedId }
    // The icon is captured before saving and is handed to the callback below.
    val icon = selectedConfig?.icon

    // A profile request also counts as acceptance, so the choice is saved before profiling starts.
    if (dialog.isOK || dialog.isProfileRequested) {
      dialogModel.save.fire()

      when (profilingActionKind) {
        ProfilingAction.Profile -> {
          host.activeProfileConfiguration.value = selectedId
        }
        ProfilingAction.Attach -> {
          host.activeAttachConfiguration.value = selectedId
        }
        // Unit test dialogs save but change neither active configuration.
        ProfilingAction.UnitTests -> {}
      }
    }

    // All three conditions are required. For example, OK without a profile request saves but never
    // calls the callback.
    if (dialog.isProfileRequested && profileButtonAction != null && selectedId != null) {
      profileButtonAction.action(selectedId, icon)
    }

    // Cleared only on the normal path. The finally block terminates the lifetime in every case,
    // including when an exception is thrown.
    host.editConfigurationsDialog.value = null
  }
  finally {
    lifetimeDefinition.terminate()
  }
}
