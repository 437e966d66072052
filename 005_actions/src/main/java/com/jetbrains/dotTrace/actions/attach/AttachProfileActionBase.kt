/*
 * Drives the dotTrace attach menu action. update shows the action, hides it, or hands off to
 * subclasses based on the solution's dotTraceHost state. actionPerformed queues a task that
 * collects processes. getProcessesForAttach asks the host for the process list, waits for the
 * answer and turns each entry into a ProcessInfo. Each command line is pre-wrapped as HTML,
 * breaking near path and whitespace delimiters, so no shown line exceeds 120 chars.
 */
package com.jetbrains.dotTrace.actions.attach

import com.intellij.execution.process.ProcessInfo
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.PerformInBackgroundOption
import com.intellij.openapi.project.Project
import com.intellij.xml.util.XmlStringUtil
import com.jetbrains.dotTrace.DotTraceBundle
import com.jetbrains.dotTrace.actions.DotTraceAnAction
import com.jetbrains.dotTrace.actions.dotTraceFullUpdate
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.platform.util.toAsyncPromise
import com.jetbrains.rd.util.reactive.hasTrueValue
import com.jetbrains.rd.util.reactive.hasValue
import com.jetbrains.rd.util.reactive.valueOrDefault
import com.jetbrains.rider.model.RdProfilingCore
import com.jetbrains.rider.model.dotTraceHost
import com.jetbrains.rider.projectView.solution
import icons.RiderDotTraceIcons

/**
 * Subclasses only decide how the enabled action looks, through active and profilingIsRunning;
 * every check that hides the action lives here.
 */
abstract class AttachProfileActionBase : DotTraceAnAction(
  DotTraceBundle.message("profiling.attach.menu.action.text"),
  "",
  RiderDotTraceIcons.MainWindow.MainMenuAttachment
), AnAction.TransparentUpdate {

  companion object {
    val logger = Logger.getInstance(AttachProfileActionBase::class.java)

    /**
     * Disables and hides the action and clears its text; the description is then set from the
     * just-emptied text.
     */
    private fun hideAction(presentation: Presentation) {
      presentation.setEnabledAndVisible(false)
      presentation.text = ""
      presentation.description = presentation.text
    }

    val activeActionDescription
      get() = String.format(DotTraceBundle.message("profiling.attach.menu.action.active.description.template"))
  }

  /**
   * Checks run in order and the first failing one wins. A missing or disposed project hides the
   * action. So does an impossible attach, where a missing value counts as false, and so does an
   * unset canStartProfiling. A false canStartProfiling goes to profilingIsRunning, and only a true
   * value reaches active.
   */
  override fun update(event: AnActionEvent) {
    if (!dotTraceFullUpdate(event)) return

    val presentation = event.presentation
    presentation.setEnabledAndVisible(true)

    val project = event.project
    if (project == null || project.isDisposed) {
      hideAction(presentation)
      return
    }

    val isAttachPossible = project.solution.dotTraceHost.isAttachPossible.valueOrDefault(false)
    if (!isAttachPossible) {
      hideAction(presentation)
      return
    }

    val canStartProfiling = project.solution.dotTraceHost.canStartProfiling
    if (!canStartProfiling.hasValue) {
      hideAction(presentation)
      return
    }
    if (!canStartProfiling.hasTrueValue) {
      profilingIsRunning(presentation)
      return
    }
    active(presentation)
  }

  protected abstract fun active(presentation: Presentation)
  protected abstract fun profilingIsRunning(presentation: Presentation)


  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    if (project.isDisposed) return

    // Process collection runs as a queued task, not inside actionPerformed itself.
    CollectProcessesTask(this, project, project, "Collecting processes...", true, PerformInBackgroundOption.DEAF).queue()
  }

  /**
   * Clamps endIndex to the text length, so callers may pass an offset past the end, and returns
   * the clamped end as the next start offset.
   */
  private fun addChunk(text: CharSequence, list: ArrayList<String>, startIndex: Int, endIndex: Int): Int {
    val length = text.length
    val end = kotlin.math.min(endIndex, length)
    list.add(text.subSequence(startIndex, end).toString())
    return end
  }

  // Splits text into chunks of at most maxSize chars, breaking at the last delimiter past minSize when there is one
  private fun chunkedSplit(text: CharSequence, delimiter: CharArray, minSize: Int, maxSize: Int): List<String> {
    // Example with minSize 80, maxSize 120 and 250 chars. Searching backward from 120 finds a
    // delimiter at 100, giving [0,100). From 100 the search starts at 220 and finds 200, giving
    // [100,200). At 200 the offset plus 120 reaches the end, so [200,250) is taken. A delimiter
    // starts the next chunk rather than ending the current one.
    var readyOffset = 0
    var nextDelimiterIndex = 0
    val result = ArrayList<String>(10)

    do {
      if (nextDelimiterIndex < readyOffset + minSize)
        nextDelimiterIndex = text.lastIndexOfAny(delimiter, readyOffset + maxSize, ignoreCase = false)

      readyOffset = when {
        // Empty text yields one empty chunk, because the first pass takes this whole-remainder
        // branch and the loop then stops.
        readyOffset + maxSize >= text.length -> addChunk(text, result, readyOffset, text.length)
        // With no delimiter at least minSize past the offset, a hard cut is made at exactly
        // maxSize chars.
        nextDelimiterIndex == -1 || nextDelimiterIndex < readyOffset + minSize -> addChunk(text, result, readyOffset, readyOffset + maxSize)
        else -> addChunk(text, result, readyOffset, nextDelimiterIndex)
      }
    } while (readyOffset < text.length)
    return result
  }

  private val FormattedCommandLineDelimiters = "/\\ \t".toCharArray()
  private fun getFormattedCommandLine(process: RdProfilingCore): String {
    // Each chunk is XML-escaped before being joined with <br> inside <html>, so markup in the
    // command line itself is not interpreted.
    val chunks = chunkedSplit(process.commandLine, FormattedCommandLineDelimiters, 80, 120)
    return chunks.joinToString("<br>", "<html>", "</html>") { XmlStringUtil.escapeString(it) }
  }

  internal fun getProcessesForAttach(project: Project): Array<ProcessInfo> {
    // Blocks the calling thread on get() until the host answers; the promise is tied to the
    // project lifetime and mapped by ProcessesListPromiseMapper.
    val processesListPromise = project.solution.dotTraceHost.updateProcessesListRequest.start(Unit).toAsyncPromise(project.lifetime, ProcessesListPromiseMapper())
    val processesList = processesListPromise.get()
    val processInfoList = ArrayList<ProcessInfo>()
    // A null list leaves the result empty. A non-empty user is passed in the args slot as "
    // (user)", which ProcessEntry appends after the executable name.
    processesList?.map { ProcessInfo(
      it.pid,
      getFormattedCommandLine(it),
      it.processName,
      if (it.user.isEmpty()) "" else " (${it.user})") }?.toCollection(processInfoList)

    return processInfoList.toTypedArray()
  }

}
