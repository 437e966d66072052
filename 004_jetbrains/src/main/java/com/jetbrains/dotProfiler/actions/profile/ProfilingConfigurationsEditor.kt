/*
 * Lets the user pick a profiling configuration in a modal list. The show function reads the host's
 * configurations for the OS and runtime, filters them by executor and picks the initial entry. It
 * then opens the private dialog and acts on how it closed: the profile button, OK, or anything
 * else as cancel. The dialog keeps its selection in step with the list. An optional profile button
 * closes it with a separate exit code and sets a flag the caller checks.
 */
package com.jetbrains.dotProfiler.actions.profile

import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.jetbrains.dotProfiler.getActiveConfiguration
import com.jetbrains.dotProfiler.getAllConfigurations
import com.jetbrains.rider.model.ConfigurationId
import com.jetbrains.rider.model.ConfigurationView
import com.jetbrains.rider.model.ExecutorType
import com.jetbrains.rider.model.OsAndRuntime
import com.jetbrains.rider.model.ProfilingAction
import com.jetbrains.rider.model.dotProfilingConfigurationsHost
import com.jetbrains.rider.projectView.solution
import java.awt.BorderLayout
import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane

/**
 * The editor's extra button: its text and icon, and what it does with the chosen configuration.
 */
class ProfileButton(val presentation: Presentation, val onProfile: (ConfigurationView) -> Unit)

/**
 * Shows the host's configurations for the OS and runtime (only those of [executorFilter], when given), with
 * [selectedId] or else the active one chosen. OK hands the choice to [onSelect], Cancel calls [onCancel], and the
 * profile button hands it to the button's action.
 */
fun showProfilingConfigurationsEditorDialog(
    project: Project,
    profilingAction: ProfilingAction,
    osAndRuntime: OsAndRuntime?,
    selectedId: ConfigurationId?,
    onSelect: (ConfigurationView?) -> Unit,
    onCancel: (() -> Unit)?,
    profileButton: ProfileButton?,
    executorFilter: ExecutorType?
) {
    val host = project.solution.dotProfilingConfigurationsHost
    /**
     * A null OS and runtime, or one the host has nothing for, gives an empty list; a null filter
     * keeps every executor type.
     */
    val configurations = osAndRuntime?.let { host.getAllConfigurations(it) }.orEmpty()
        .filter { executorFilter == null || it.executorType == executorFilter }
    /**
     * An explicit selectedId wins; otherwise the host's active configuration for the OS and
     * runtime is used, if any.
     */
    val initial = selectedId ?: osAndRuntime?.let { host.getActiveConfiguration(it) }
    val dialog = ProfilingConfigurationsDialog(project, profilingAction, configurations, initial, profileButton?.presentation)
    dialog.show()
    /**
     * The profile request is checked first because that button closes with NEXT_USER_EXIT_CODE,
     * which is not OK.
     */
    when {
        // With nothing selected, the profile button calls nothing, not even onCancel.
        dialog.isProfileRequested -> dialog.selected?.let { profileButton?.onProfile?.invoke(it) }
        // OK may hand null to onSelect when no row is selected.
        dialog.isOK -> onSelect(dialog.selected)
        else -> onCancel?.invoke()
    }
}

private class ProfilingConfigurationsDialog(
    project: Project,
    profilingAction: ProfilingAction,
    private val configurations: List<ConfigurationView>,
    selectedId: ConfigurationId?,
    private val profileAction: Presentation?
) : DialogWrapper(project) {
    /**
     * Null when the initial id is not in the filtered list.
     */
    var selected: ConfigurationView? = configurations.firstOrNull { it.id == selectedId }
        private set

    var isProfileRequested = false
        private set

    init {
        title = "$profilingAction Configurations"
        // DialogWrapper builds the window in init(), so the title has to be set first.
        init()
    }

    override fun createCenterPanel(): JComponent {
        // Unavailable configurations stay in the list and can be selected; only their label
        // changes.
        val list = JList(configurations.map { if (it.isAvailable) it.name else "${it.name} (not available)" }.toTypedArray())
        // indexOf(null) is -1, which leaves the list with no selection.
        list.selectedIndex = configurations.indexOf(selected)
        // getOrNull turns the -1 of an emptied selection into null rather than throwing.
        list.addListSelectionListener { selected = configurations.getOrNull(list.selectedIndex) }
        return JPanel(BorderLayout()).apply { add(JScrollPane(list), BorderLayout.CENTER) }
    }

    override fun createActions(): Array<Action> {
        // Without a presentation the dialog keeps the default buttons.
        val presentation = profileAction ?: return super.createActions()
        val profile = object : AbstractAction(presentation.text, presentation.icon) {
            override fun actionPerformed(e: ActionEvent) {
                // The flag is set before closing so the caller sees it once the dialog is closed.
                isProfileRequested = true
                close(NEXT_USER_EXIT_CODE)
            }
        }
        // Buttons in order: profile, OK, Cancel.
        return arrayOf(profile, okAction, cancelAction)
    }
}
