/*
 * Opens the profiling configurations editor in Attach mode. The dialog's button action wraps a
 * handler that points back at this runnable, so a chosen configuration attaches to the process
 * stored in editConfigurations.
 */
package com.jetbrains.dotTrace.actions.attach

import com.jetbrains.dotTrace.actions.profile.ProfileButtonAction
import com.jetbrains.dotTrace.actions.profile.showProfilingConfigurationsEditorDialog
import com.jetbrains.rider.model.ProfilingAction

internal class ProfilingConfigurationsEditorRunnable(val editConfigurations: EditConfigurations) : Runnable {
  override fun run() {
    showProfilingConfigurationsEditorDialog(
      editConfigurations.project,
      ProfilingAction.Attach,
      ProfileButtonAction(
        ProfilingConfigurationChosenHandler(this)
      )
    )
  }
}
