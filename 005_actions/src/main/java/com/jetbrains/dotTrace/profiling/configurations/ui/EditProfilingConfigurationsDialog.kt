/*
 * A DialogWrapper that lists the names of the host dialog model's configurations. It keeps the
 * list selection and model.selectedId in step in both directions for as long as the given lifetime
 * lasts. When a profile action presentation is given, an extra button is built from that
 * presentation's text and icon.
 */
package com.jetbrains.dotTrace.profiling.configurations.ui

import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rider.model.ConfigurationView
import com.jetbrains.rider.model.EditConfigurationsDialog
import java.awt.BorderLayout
import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane

/**
 * The editor of the host's dialog model: the list selects the model's configuration. With a profile action it has
 * one more button, which closes the dialog with isProfileRequested set.
 */
class EditProfilingConfigurationsDialog(private val lifetime: Lifetime,
                                        project: Project,
                                        private val model: EditConfigurationsDialog,
                                        val templates: IOptProperty<List<ConfigurationView>>,
                                        private val profileAction: Presentation?) : DialogWrapper(project) {
  var isProfileRequested = false
    private set

  init {
    title = "Profiling Configurations"
    // DialogWrapper.init() builds the panels by calling createCenterPanel and createActions. The
    // constructor properties are already assigned here, and the title is set first.
    init()
  }

  override fun createCenterPanel(): JComponent {
    val list = JList(model.configurations.map { it.name }.toTypedArray())
    // The model's selected id is looked up by position in the configurations list, so the list and
    // the model must keep the same order.
    model.selectedId.advise(lifetime) { id -> list.selectedIndex = model.configurations.indexOfFirst { it.id == id } }
    list.addListSelectionListener {
      // getOrNull covers a cleared selection, where selectedIndex is -1; in that case the model
      // keeps its last id.
      model.configurations.getOrNull(list.selectedIndex)?.let { model.selectedId.value = it.id }
    }
    return JPanel(BorderLayout()).apply { add(JScrollPane(list), BorderLayout.CENTER) }
  }

  override fun createActions(): Array<Action> {
    // Without a profile action, the dialog keeps DialogWrapper's default buttons.
    val presentation = profileAction ?: return super.createActions()
    // The button copies the presentation's text and icon once, when the actions are built; later
    // changes to the presentation do not reach it.
    val profile = object : AbstractAction(presentation.text, presentation.icon) {
      override fun actionPerformed(e: ActionEvent) {
        isProfileRequested = true
        // isProfileRequested is set before closing. NEXT_USER_EXIT_CODE differs from the OK and
        // Cancel exit codes, so the exit code also tells this button apart.
        close(NEXT_USER_EXIT_CODE)
      }
    }
    return arrayOf(profile, okAction, cancelAction)
  }
}
