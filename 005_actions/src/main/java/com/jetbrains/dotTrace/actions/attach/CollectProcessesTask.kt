/*
 * Lists the processes the profiler can attach to in a backgroundable task. run asks the action for
 * the processes off the UI thread and stores them in the field. onSuccess then passes that array
 * to showAttachPopup.
 */
package com.jetbrains.dotTrace.actions.attach

import com.intellij.execution.process.ProcessInfo
import com.intellij.openapi.progress.PerformInBackgroundOption
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project

/**
 * Collects the processes that the profiler can attach to in the background, then shows the attach popup.
 */
class CollectProcessesTask(private val action: AttachProfileActionBase,
                           private val attachProject: Project,
                           project: Project?,
                           title: String,
                           canBeCancelled: Boolean,
                           option: PerformInBackgroundOption?) : Task.Backgroundable(project, title, canBeCancelled, option) {
  private var processes: Array<ProcessInfo> = emptyArray()

  override fun run(indicator: ProgressIndicator) {
    processes = action.getProcessesForAttach(attachProject)
  }

  override fun onSuccess() {
    // The project can be closed while the collection runs; in that case no popup is shown.
    if (!attachProject.isDisposed) showAttachPopup(processes, attachProject)
  }
}
