/*
 * Presents a FilterButton view model as an IDE action: getAction builds an action from the model's
 * current text, tooltip and icon, update re-reads those values on each refresh, and a click fires
 * the model's onClick signal.
 */
package com.jetbrains.dotTrace.views.filters

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.jetbrains.rd.ui.bindable.ViewBinder
import com.jetbrains.rd.ui.bindable.views.listControl.IActionOwner
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rider.model.FilterButton
import javax.swing.JComponent

class FilterButtonViewControl : ViewBinder<FilterButton>, IActionOwner<FilterButton> {

  // Filter buttons are only shown as actions, never bound as a standalone component
  override fun bind(viewModel: FilterButton, lifetime: Lifetime): JComponent {
    TODO()
  }

  /**
   * A null text or tooltip becomes an empty string through orEmpty, and a null icon leaves the
   * action without an icon.
   */
  override fun getAction(lifetime: Lifetime, viewModel: FilterButton): AnAction =
    object : DumbAwareAction(
    viewModel.text.value.orEmpty(),
    viewModel.tooltip.value.orEmpty(),
    viewModel.icon.value?.fromModel()
  ) {
    override fun actionPerformed(e: AnActionEvent) {
      viewModel.onClick.fire()
    }

    // Re-reading each value here keeps the toolbar in step with later changes to the model,
    // including its enabled flag.
    override fun update(e: AnActionEvent) {
      e.presentation.apply {
        isEnabled = viewModel.enabled.value
        icon = viewModel.icon.value?.fromModel()
        text = viewModel.text.value.orEmpty()
        description = viewModel.tooltip.value.orEmpty()
      }
    }

    override fun displayTextInToolbar(): Boolean {
      return viewModel.showText
    }

    // BGT runs update on a background thread, so the model values are read off the UI thread.
    override fun getActionUpdateThread(): ActionUpdateThread {
      return ActionUpdateThread.BGT
    }
  }
}
