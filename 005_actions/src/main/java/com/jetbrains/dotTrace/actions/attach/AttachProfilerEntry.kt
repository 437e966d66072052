package com.jetbrains.dotTrace.actions.attach

import com.intellij.execution.process.ProcessInfo
import com.intellij.icons.AllIcons
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.jetbrains.dotTrace.DotTraceBundle
import com.jetbrains.rider.model.RdProfilingCore
import javax.swing.Icon

/**
 * One row of the attach popup. onChosen gives the rows of the next step, or null when the choice is final.
 */
interface AttachProfilerEntry {
  fun getText(): String
  fun getIcon(): Icon?
  fun hasSubstep(): Boolean
  fun onChosen(finalChoice: Boolean): List<AttachProfilerEntry>?
}

/**
 * The last row of the configuration step: opens the configurations editor for the chosen process once the popup
 * has closed.
 */
class EditConfigurations(val processInfo: ProcessInfo, val project: Project) : AttachProfilerEntry {
  override fun getText() = DotTraceBundle.message("profiling.run.menu.editConfiguration.text")
  override fun getIcon(): Icon = AllIcons.Actions.EditSource
  override fun hasSubstep() = false

  override fun onChosen(finalChoice: Boolean): List<AttachProfilerEntry>? {
    ApplicationManager.getApplication().invokeLater(ProfilingConfigurationsEditorRunnable(this))
    return null
  }
}

/**
 * Passes the host's process list on as it comes.
 */
class ProcessesListPromiseMapper : (List<RdProfilingCore>) -> List<RdProfilingCore>? {
  override fun invoke(processes: List<RdProfilingCore>) = processes
}
