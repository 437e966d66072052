/*
 * A run-toolbar action that starts profiling for the run configuration chosen in a run toolbar
 * slot. update shows the action only when that configuration maps to a cached OS and runtime other
 * than notSupported. It is enabled only when the event carries no execution environment and the
 * solution host reports that profiling can start. Its icon and text come from the profiling
 * configuration selected for the slot. actionPerformed makes that selection the host's active
 * configuration for the current runtime, then hands the run to the configuration service. The
 * companion object turns numeric arguments into text and caches each result.
 */
package com.jetbrains.dotProfiler.actions.runToolbar

import com.intellij.execution.runToolbar.environment
import com.intellij.execution.runToolbar.runToolbarData
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.util.NlsActions
import com.jetbrains.dotProfiler.actions.DotProfilerAnAction
import com.jetbrains.dotProfiler.actions.dotProfilerFullUpdate
import com.jetbrains.dotProfiler.configurations.RunConfigurationToOsAndRuntimeCacheService
import com.jetbrains.dotProfiler.configurations.profileConfigIcon
import com.jetbrains.dotProfiler.notSupported
import com.jetbrains.dotProfiler.setActiveProfileConfigurationForCurrentRuntime
import com.jetbrains.dotTrace.DotTraceBundle
import com.jetbrains.rd.util.reactive.hasTrueValue
import com.jetbrains.rider.model.OsAndRuntime
import com.jetbrains.rider.model.dotProfilingConfigurationsHost
import com.jetbrains.rider.projectView.solution

/**
 * The default text is a bundle message whose key and argument both come from decodeString; the
 * arithmetic expressions only produce its id, seed and key arguments.
 */
class RunToolbarDotProfilerProfileAction(
  @NlsActions.ActionText text: String = DotTraceBundle.message(
    decodeString(-2056226160 - -30954, -2056226160 - -14614, 6351165924L.toInt()),
    decodeString(-2056226160 - -30953, -2056226160 - -1518, 6351165924L.toInt())
  )
) : DotProfilerAnAction(text) {
  /**
   * update runs on the event dispatch thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.EDT
  }

  override fun update(e: AnActionEvent) {
    // When this is false the presentation is left exactly as it was, not hidden.
    if (!e.dotProfilerFullUpdate()) {
      return
    }

    //Hide by default
    e.presentation.isVisible = false

    //Don't do anything without a project
    val project = e.project ?: return

    //Don't do anything if there's no data
    val data = e.dataContext.runToolbarData() ?: return
    val config = data.configuration ?: return

    //Validate some additional state
    val service = RunToolbarDotProfilerProfileConfigurationService.getInstance(project)
    // The lookup uses the wrapped run configuration; with no cached entry the action stays hidden.
    val runtime = RunConfigurationToOsAndRuntimeCacheService.getInstance(project)[config.configuration] ?: return
    if (runtime == OsAndRuntime.notSupported) return

    e.presentation.isVisible = true
    // The event must carry no execution environment; the host check further down can only narrow
    // this.
    e.presentation.isEnabled = e.environment() == null

    // With no selected view the action stays visible with its default icon and text, and keeps the
    // enabled state set just above.
    val selectedDisplay = service.getSelectedProfilingConfigurationView(data.id, config) ?: return
    e.presentation.icon = selectedDisplay.profileConfigIcon
    e.presentation.text = DotTraceBundle.message(decodeString(630577770 + 1951, -630577770 - 7045, 12699587709072L.toInt()), selectedDisplay.name)

    val canStartProfiling = project.solution.dotProfilingConfigurationsHost.canStartProfiling
    // hasTrueValue needs the host property to hold true, so a property that holds no value leaves
    // the action disabled.
    e.presentation.isEnabled = e.presentation.isEnabled && canStartProfiling.hasTrueValue
  }

  /**
   * Resolves project, slot data and selection again instead of trusting update, and does nothing
   * if any of them is missing.
   */
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val data = e.dataContext.runToolbarData() ?: return
    val config = data.configuration ?: return

    //First, update the active configuration
    val host = project.solution.dotProfilingConfigurationsHost
    val service = RunToolbarDotProfilerProfileConfigurationService.getInstance(project)
    val selectedDisplay = service.getSelectedProfilingConfigurationView(data.id, config) ?: return

    // This runs before runProfiling so that the host already has the selected configuration active
    // for the current runtime.
    host.setActiveProfileConfigurationForCurrentRuntime(project, selectedDisplay.id)

    //Then continue on to actually execute the profiling
    service.runProfiling(config, data.id, selectedDisplay, e.dataContext)
  }

  companion object {
    /**
     * Seven entries, used in turn as j % 7 within each unpacked piece.
     */
    private val PIECE_KEY = intArrayOf(75, 24, 16, 63, 91, 8, 69)

    /**
     * 256 entries, indexed by the low byte of a stored string's first character.
     */
    private val SHIFT_TABLE = intArrayOf(
      93, 170, 44, 203, 92, 233, 230, 234, 159, 206, 38, 14, 80, 239, 208, 134,
      23, 174, 175, 99, 41, 103, 202, 52, 77, 7, 188, 128, 133, 180, 226, 122,
      207, 155, 123, 156, 126, 61, 153, 143, 214, 35, 22, 28, 94, 76, 218, 55,
      196, 69, 139, 186, 113, 97, 132, 78, 60, 32, 82, 151, 254, 129, 3, 197,
      112, 98, 58, 26, 16, 39, 124, 79, 118, 184, 21, 54, 104, 13, 72, 173,
      84, 232, 212, 245, 87, 108, 147, 142, 81, 70, 96, 240, 109, 224, 162, 137,
      11, 171, 253, 217, 5, 30, 83, 241, 223, 67, 140, 0, 2, 169, 71, 164,
      51, 165, 201, 154, 100, 189, 200, 57, 161, 229, 19, 1, 243, 172, 10, 249,
      6, 111, 119, 190, 138, 210, 211, 168, 36, 228, 238, 121, 15, 107, 215, 194,
      95, 63, 192, 85, 127, 204, 148, 183, 45, 176, 131, 227, 48, 149, 220, 255,
      195, 117, 110, 75, 56, 199, 205, 166, 219, 53, 115, 17, 167, 237, 74, 179,
      130, 182, 49, 25, 152, 125, 12, 64, 150, 248, 193, 120, 145, 4, 158, 225,
      20, 27, 114, 146, 102, 37, 178, 34, 9, 105, 116, 141, 31, 29, 163, 252,
      209, 50, 157, 8, 68, 89, 42, 91, 191, 216, 135, 40, 59, 235, 185, 221,
      187, 24, 65, 90, 247, 251, 62, 160, 66, 18, 236, 144, 43, 46, 73, 47,
      181, 177, 244, 136, 246, 231, 88, 198, 33, 213, 101, 242, 106, 250, 86, 222
    )

    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    init {
      // There are eight slots, so the packed segments together may hold at most eight pieces.
      val strings = arrayOfNulls<String>(8)
      var count = 0
      // Packed segments: data, length of the first piece and salt; every later piece is prefixed by its length
      for ((data, firstLength, salt) in listOf(Triple("", 4, 55), Triple("", 33, 7))) {
        var position = 0
        var length = firstLength
        while (true) {
          val chars = data.substring(position, position + length).toCharArray()
          for (j in chars.indices) {
            // The mask restarts at PIECE_KEY[0] for each piece; for j = 8 and salt 55 it is 55 xor
            // 24 = 47.
            chars[j] = (chars[j].code xor (salt xor PIECE_KEY[j % 7])).toChar()
          }
          strings[count++] = String(chars).intern()
          position += length
          if (position >= data.length) break
          // A single character stores the next piece's length, so a piece holds at most 65535
          // characters.
          length = data[position].code
          position++
        }
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(8)
    }

    // Decodes an encrypted string constant on first use and caches it
    private fun decodeString(id: Int, seed: Int, key: Int): String {
      // Only the low 16 bits count, and the result must fall in 0..7; for example, id xor key =
      // 0xea9c gives index 3.
      val index = (id xor key xor 0xea9f) and 0xffff
      decodedStrings[index]?.let { return it }

      val chars = encodedStrings[index]!!.toCharArray()
      // The shift depends on the stored text itself, through its first character.
      val shift = SHIFT_TABLE[chars[0].code and 0xff]
      val mixed = seed xor key
      // This is the low byte of seed xor key minus the shift, wrapped into 0..255; a low byte of
      // 10 with shift 93 gives -83 + 256 = 173.
      var low = (mixed and 0xff) - shift
      if (low < 0) {
        low += 256
      }
      var high = ((mixed and 0xffff) ushr 8) - shift
      if (high < 0) {
        high += 256
      }
      // Even positions use the low byte and odd positions the high byte. After each character its
      // key byte is rotated right by 3 within 8 bits and xored with the decoded character. Each
      // later key therefore depends on earlier output, so characters must be handled in order.
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor low).toChar()
          low = (((low ushr 3) or (low shl 5)) xor chars[j].code) and 0xff
        } else {
          chars[j] = (chars[j].code xor high).toChar()
          high = (((high ushr 3) or (high shl 5)) xor chars[j].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      // Later calls that reach the same index return this cached string without repeating the
      // work.
      decodedStrings[index] = decoded
      return decoded
    }
  }
}
