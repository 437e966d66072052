package com.jetbrains.dotProfiler.actions.attach

import com.intellij.execution.process.ProcessInfo
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.BaseListPopupStep
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.ListSeparator
import com.intellij.openapi.ui.popup.PopupStep
import com.intellij.ui.components.JBCheckBox
import com.jetbrains.dotProfiler.actions.DotProfilerAnAction
import com.jetbrains.dotProfiler.actions.dotProfilerFullUpdate
import com.jetbrains.dotProfiler.attachProfiler
import com.jetbrains.dotProfiler.configurations.getProfileConfigIcon
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.threading.coroutines.launch
import com.jetbrains.rider.model.ConfigurationId
import com.jetbrains.rider.model.ConfigurationView
import com.jetbrains.rider.model.RdProfilingCore
import com.jetbrains.rider.model.dotTraceHost
import com.jetbrains.rider.projectView.solution
import kotlinx.coroutines.Dispatchers
import javax.swing.Icon

/**
 * Attaches a profiler to a running process: a popup of the processes, then of the attach configurations.
 */
open class AttachProfileActionBase : DotProfilerAnAction("Attach Profiler to Process...") {
  override fun update(e: AnActionEvent) {
    if (!e.dotProfilerFullUpdate()) return
    val project = e.project
    e.presentation.isEnabledAndVisible = project != null && !project.isDisposed
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    showPopup(project, false)
  }

  /** The popup's check box shows the processes again, with or without the native ones. */
  fun showPopup(project: Project, showNative: Boolean) {
    val showNativeCheckbox = JBCheckBox("Show native processes", showNative)
    showNativeCheckbox.addActionListener { showPopup(project, showNativeCheckbox.isSelected) }
    project.lifetime.launch(Dispatchers.EDT) { AttachProfileActionBaseShowPopup1(project, this@AttachProfileActionBase, showNative, showNativeCheckbox)(this) }
  }

  /** The processes the host reports; the native ones only when asked for. */
  fun getProcessesForAttach(project: Project, showNative: Boolean): List<RdProfilingCore> =
    project.solution.dotTraceHost.updateProcessesListRequest.start(Unit).result().filter { showNative || !it.isNative }
}

/**
 * An entry of the attach popups.
 */
abstract class AttachPopupEntry {
  abstract val text: String
  open val icon: Icon? = null
  open var separatorAbove: ListSeparator? = null

  /** The next step, or null when the choice is final. */
  abstract fun onChosen(step: BaseListPopupStep<Any>): PopupStep<*>?
}

/**
 * A process; choosing it offers the attach configurations.
 */
class ProcessEntry(val process: RdProfilingCore, private val project: Project, private val configurations: Map<ConfigurationId, ConfigurationView>) : AttachPopupEntry() {
  val isNative: Boolean get() = process.isNative
  override val text = "${process.pid} ${process.processName}" + if (process.user.isEmpty()) "" else " (${process.user})"

  override fun onChosen(step: BaseListPopupStep<Any>): PopupStep<*> {
    val info = ProcessInfo(process.pid, process.commandLine, process.processName, "")
    val entries = configurations.values.map { view -> ConfigurationEntry(project, view) { info.attachProfiler(project, view, view.executorType) } }
    return ConfigurationsStep("Attach with", entries)
  }
}

/**
 * A profiling configuration; choosing it runs what it was given once the popup has closed.
 */
class ConfigurationEntry(private val project: Project, val view: ConfigurationView, private val onChosen: () -> Unit) : AttachPopupEntry() {
  override val text: String get() = view.name
  override val icon: Icon? get() = getProfileConfigIcon(view)
  override fun onChosen(step: BaseListPopupStep<Any>): PopupStep<*>? = step.doFinalStep(onChosen)
}

/**
 * The entry that opens the configurations editor once the popup has closed.
 */
class EditConfigurations(private val action: () -> Unit) : AttachPopupEntry() {
  override val text = "Edit Configurations..."
  override fun onChosen(step: BaseListPopupStep<Any>): PopupStep<*>? = step.doFinalStep(action)
}

/**
 * A step of the attach and configuration popups, over their entries.
 */
class ConfigurationsStep(title: String, values: List<Any>) : BaseListPopupStep<Any>(title, values) {
  override fun getTextFor(value: Any) = (value as AttachPopupEntry).text
  override fun getIconFor(value: Any) = (value as AttachPopupEntry).icon
  override fun getSeparatorAbove(value: Any) = (value as AttachPopupEntry).separatorAbove
  override fun hasSubstep(selectedValue: Any) = selectedValue is ProcessEntry
  override fun onChosen(selectedValue: Any, finalChoice: Boolean) = (selectedValue as AttachPopupEntry).onChosen(this)
}

/**
 * Shows the processes, then a last entry that toggles the native ones through the check box.
 */
fun showPopupUi(entries: List<ProcessEntry>, project: Project, showNativeCheckbox: JBCheckBox) {
  val toggle = object : AttachPopupEntry() {
    override val text = "[${if (showNativeCheckbox.isSelected) "x" else " "}] ${showNativeCheckbox.text}"
    override fun onChosen(step: BaseListPopupStep<Any>): PopupStep<*>? = step.doFinalStep { showNativeCheckbox.doClick() }
  }
  JBPopupFactory.getInstance().createListPopup(ConfigurationsStep("Attach to Process", entries + toggle)).showCenteredInCurrentWindow(project)
}
