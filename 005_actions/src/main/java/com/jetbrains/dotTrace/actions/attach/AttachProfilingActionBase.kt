/*
 * Builds and runs the two-level attach popup. The first level lists processes; choosing one opens
 * a second level of available attach configurations followed by an editor entry. Choosing a
 * configuration starts profiling through startAttachProfiling. AttachProfilerStep drives both
 * levels by asking each entry for its text, its icon, whether it has a substep and what its
 * onChosen returns, and a null return closes the popup.
 */
package com.jetbrains.dotTrace.actions.attach

import com.intellij.execution.Executor
import com.intellij.execution.ProgramRunnerUtil
import com.intellij.execution.process.ProcessInfo
import com.intellij.execution.runners.ExecutionEnvironmentBuilder
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.BaseListPopupStep
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.PopupStep
import com.jetbrains.dotTrace.DotTraceAttachRunProfile
import com.jetbrains.dotTrace.ProfilingExecutor
import com.jetbrains.dotTrace.run.configurations.DotTraceAttachProfileState
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.ui.icons.RdIconHost
import com.jetbrains.rider.model.ConfigurationId
import com.jetbrains.rider.model.DotTraceAttachRequest
import com.jetbrains.rider.model.dotTraceHost
import com.jetbrains.rider.projectView.solution
import icons.RiderDotTraceIcons
import javax.swing.Icon

private const val firstLevelTitle = "Attach with dotTrace Profiler to"
private const val secondLevelTitle = "Using profiling configuration"

/**
 * Configurations are read when a process is chosen, not when the popup opens, and a missing list
 * gives no entries. With available configurations A, B and C and B active, the order is B, A, C.
 */
internal fun getConfigurations(processInfo: ProcessInfo, project: Project): List<ConfigurationEntry> {
  val currentAttachConfiguration = project.solution.dotTraceHost.activeAttachConfiguration.value
  return project.solution.dotTraceHost.allAttachConfigurations.valueOrNull
    .orEmpty()
    .filter { it.isAvailable }
    .withIndex()
    // the active attach configuration goes first, the rest keep their order
    .sortedBy { (index, value) -> if (value.id == currentAttachConfiguration) Int.MIN_VALUE else index }
    .map { (_, value) -> ConfigurationEntry(processInfo, value, project) }
}

internal fun startAttachProfiling(processInfo: ProcessInfo,
                                  configurationId: ConfigurationId,
                                  icon: IconModel?,
                                  project: Project) {
  // Without a registered ProfilingExecutor this returns without doing anything and without any
  // message.
  val executor = Executor.EXECUTOR_EXTENSION_NAME.findExtension(ProfilingExecutor::class.java) ?: return
  val request = DotTraceAttachRequest(processInfo.pid, processInfo.executableDisplayName)
  val profileState = DotTraceAttachProfileState(request, configurationId)
  // The configuration icon is converted for the IDE when possible; a null icon or a failed
  // conversion falls back to the attach menu icon.
  val ideaIcon = if (icon != null) {
    RdIconHost.getInstance(project).toIdeaIcon(icon) ?: RiderDotTraceIcons.MainWindow.MainMenuAttachment
  } else {
    RiderDotTraceIcons.MainWindow.MainMenuAttachment
  }
  // The run profile is named pid:executableDisplayName, for example 4242:dotnet.
  val runProfile = DotTraceAttachRunProfile(project, profileState, "${processInfo.pid}:${processInfo.executableDisplayName}", ideaIcon)
  val environmentBuilder = ExecutionEnvironmentBuilder.create(project, executor, runProfile)
  // Runs without showing the settings dialog and with a newly assigned execution id.
  ProgramRunnerUtil.executeConfiguration(environmentBuilder.build(), false, true)
}

/**
 * The two-step attach popup: first the processes, then the configurations to attach with and the editor entry.
 */
internal fun showAttachPopup(processes: Array<ProcessInfo>, project: Project) {
  val entries = processes.map { ProcessEntry(it, project) }
  JBPopupFactory.getInstance().createListPopup(AttachProfilerStep(firstLevelTitle, entries)).showInFocusCenter()
}

private class ProcessEntry(private val processInfo: ProcessInfo, private val project: Project) : AttachProfilerEntry {
  override fun getText() = "${processInfo.pid} ${processInfo.executableName}${processInfo.args}"
  override fun getIcon(): Icon? = null
  override fun hasSubstep() = true
  /**
   * The editor entry always comes after the configurations.
   */
  override fun onChosen(finalChoice: Boolean): List<AttachProfilerEntry> =
    getConfigurations(processInfo, project) + EditConfigurations(processInfo, project)
}

private class AttachProfilerStep(title: String, entries: List<AttachProfilerEntry>) : BaseListPopupStep<AttachProfilerEntry>(title, entries) {
  override fun getTextFor(value: AttachProfilerEntry) = value.getText()
  override fun getIconFor(value: AttachProfilerEntry) = value.getIcon()
  override fun hasSubstep(selectedValue: AttachProfilerEntry) = selectedValue.hasSubstep()

  /**
   * An entry that returns null, such as a configuration that has just started profiling, ends the
   * popup with FINAL_CHOICE. Any returned list becomes a nested step under the second-level title.
   */
  override fun onChosen(selectedValue: AttachProfilerEntry, finalChoice: Boolean): PopupStep<*>? {
    val next = selectedValue.onChosen(finalChoice) ?: return FINAL_CHOICE
    return AttachProfilerStep(secondLevelTitle, next)
  }
}
