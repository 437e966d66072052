/*
 * Shows a list popup for choosing a profiling configuration and suspends the caller until one is
 * picked for profiling or the popup is dismissed. Two entry points read the active and available
 * configurations from the solution's profiling configurations host, one keyed by OS and runtime
 * and one for unit tests, and hand a write-back callback to the shared popup builder. The builder
 * filters by executor, puts the active entry first, appends an entry that opens the editor dialog,
 * and then resumes or cancels the coroutine. Private helpers unpack the encoded message keys once
 * and decode each one lazily into an index-keyed cache.
 */
package com.jetbrains.dotProfiler.configurations.run.configurations

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.jetbrains.dotProfiler.actions.attach.ConfigurationEntry
import com.jetbrains.dotProfiler.actions.attach.ConfigurationsStep
import com.jetbrains.dotProfiler.actions.attach.EditConfigurations
import com.jetbrains.dotProfiler.actions.attach.profileButtonPresentation
import com.jetbrains.dotProfiler.actions.profile.ProfileButton
import com.jetbrains.dotProfiler.actions.profile.showProfilingConfigurationsEditorDialog
import com.jetbrains.dotProfiler.any
import com.jetbrains.dotProfiler.getActiveConfiguration
import com.jetbrains.dotProfiler.getAllConfigurations
import com.jetbrains.dotProfiler.setActiveConfiguration
import com.jetbrains.dotTrace.DotTraceBundle
import com.jetbrains.rd.ui.bedsl.extensions.valueOrEmpty
import com.jetbrains.rider.model.ConfigurationId
import com.jetbrains.rider.model.ConfigurationView
import com.jetbrains.rider.model.ExecutorType
import com.jetbrains.rider.model.OsAndRuntime
import com.jetbrains.rider.model.ProfilingAction
import com.jetbrains.rider.model.dotProfilingConfigurationsHost
import com.jetbrains.rider.projectView.solution
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume

suspend fun showProfileConfigurationSelectorPopupForOsAndRuntime(
  project: Project?,
  osAndRuntime: OsAndRuntime,
  executor: ExecutorType,
): ConfigurationView {
  // A null project cancels the caller rather than returning a value.
  if (project == null) throw CancellationException(decryptString(255455430 - 4857, 255455430 + 2831, 25400692017567L.toInt()))
  val solution = project.solution
  val host = solution.dotProfilingConfigurationsHost
  // The callback stores the chosen id as the active configuration for this OS and runtime, and a
  // missing configuration list becomes an empty one.
  return showProfileConfigurationSelectorPopup(
    project,
    osAndRuntime,
    { host.setActiveConfiguration(osAndRuntime, it) },
    host.getActiveConfiguration(osAndRuntime),
    host.getAllConfigurations(osAndRuntime).orEmpty(),
    ProfilingAction.Profile,
    DotTraceBundle.message(decryptString(255455430 - 4858, 255455430 - 8606, 25400692017567L.toInt())),
    executor,
  )
}

suspend fun selectProfileConfigurationForUnitTests(
  project: Project?,
): ConfigurationView {
  if (project == null) throw CancellationException(decryptString(69991380 - 26045, -69991380 - -13791, 91014721946183L.toInt()))
  val solution = project.solution
  val host = solution.dotProfilingConfigurationsHost
  // Unit-test selection passes OsAndRuntime.any and a null executor filter, so no configuration is
  // dropped by executor type.
  return showProfileConfigurationSelectorPopup(
    project,
    OsAndRuntime.any,
    { host.activeProfileTestsConfiguration.value = it },
    host.activeProfileTestsConfiguration.value,
    host.allProfileTestsConfigurations.valueOrEmpty(),
    ProfilingAction.UnitTests,
    DotTraceBundle.message(decryptString(69991380 - 26046, -69991380 - -17107, 91014721946183L.toInt())),
    null,
  )
}

suspend fun showProfileConfigurationSelectorPopup(
  project: Project,
  osAndRuntime: OsAndRuntime,
  selectId: (ConfigurationId?) -> Unit,
  activeConfigurationId: ConfigurationId?,
  configurationModels: List<ConfigurationView>,
  profilingAction: ProfilingAction,
  popupHeader: String,
  executorFilter: ExecutorType?,
): ConfigurationView {
  // The coroutine resumes only through profile, and every other way out ends in cancellation, so
  // the caller gets either a configuration or a CancellationException.
  return suspendCancellableCoroutine { continuation ->
    fun select(configuration: ConfigurationView?) = selectId(configuration?.id)
    fun profile(configuration: ConfigurationView) {
      // The choice is written back as active before the caller resumes, so it is already stored
      // when the caller continues.
      select(configuration)
      continuation.resume(configuration)
    }
    fun Sequence<ConfigurationEntry>.appendEditConfigurations(): Sequence<Any> {
      return this + EditConfigurations(
        {
          // Selections made in the dialog are stored only while the coroutine is still active.
          // Cancelling the dialog cancels the whole selection, and its profile button goes through
          // the same profile path as the list entries.
          showProfilingConfigurationsEditorDialog(
            project,
            profilingAction,
            osAndRuntime,
            null,
            { if (continuation.isActive) select(it) },
            { continuation.cancel() },
            ProfileButton(profileButtonPresentation, ::profile),
            executorFilter,
          )
        }
      )
    }
    // Filtering happens before sorting, so an active configuration with another executor type is
    // left out entirely. For example, with ids A, B and C where C is active, the sort keys are 0,
    // 1 and -1, which gives C, A, B.
    val filteredModels =
      if (executorFilter != null) configurationModels.filter { it.executorType == executorFilter }
      else configurationModels
    // The active configuration goes first, the rest keep their order
    val configurations =
      filteredModels.asSequence()
        .withIndex()
        .sortedBy { if (it.value.id == activeConfigurationId) -1 else it.index }
        .map { it.value }
        .map { ConfigurationEntry(project, it, { profile(it) }) }
        .appendEditConfigurations()
        .toList()
    // The step receives the configuration entries followed by the trailing edit entry.
    val popup = JBPopupFactory.getInstance()
      .createListPopup(ConfigurationsStep(popupHeader, configurations))
    popup.addListener(object : JBPopupListener {
      override fun onClosed(event: LightweightWindowEvent) {
        // A close without an OK result cancels the continuation. If profile already resumed it,
        // that cancel has no effect.
        if (!event.isOk) continuation.cancel()
      }
    })
    // From here the coroutine stays suspended until one of the callbacks above completes it.
    popup.showCenteredInCurrentWindow(project)
  }
}

private val CHUNK_MASK = intArrayOf(3, 96, 3, 105, 70, 28, 113)

private val KEY_SHIFTS = intArrayOf(
  223, 184, 202, 253, 76, 118, 150, 130, 149, 186,
  232, 110, 48, 127, 131, 44, 152, 197, 61, 183,
  13, 87, 244, 59, 236, 101, 67, 212, 21, 29,
  230, 162, 218, 188, 141, 51, 74, 79, 190, 107,
  37, 80, 228, 30, 194, 179, 72, 135, 138, 199,
  75, 71, 226, 147, 105, 203, 193, 50, 132, 94,
  109, 58, 68, 163, 217, 4, 82, 24, 229, 255,
  78, 211, 91, 95, 108, 46, 27, 249, 2, 49,
  88, 219, 160, 114, 125, 178, 245, 90, 207, 96,
  69, 243, 123, 158, 176, 70, 113, 81, 45, 119,
  185, 172, 164, 97, 134, 104, 155, 116, 143, 122,
  174, 198, 204, 66, 52, 98, 65, 115, 20, 166,
  224, 247, 120, 171, 142, 140, 191, 220, 161, 252,
  200, 35, 22, 86, 5, 167, 173, 136, 38, 234,
  26, 9, 56, 233, 187, 239, 129, 11, 12, 153,
  235, 215, 7, 100, 62, 92, 36, 250, 64, 240,
  124, 117, 41, 139, 222, 55, 145, 195, 121, 227,
  221, 175, 182, 0, 151, 32, 216, 83, 189, 238,
  205, 177, 63, 6, 246, 106, 237, 231, 225, 33,
  42, 209, 19, 248, 170, 89, 254, 137, 102, 181,
  8, 77, 241, 84, 40, 201, 144, 156, 192, 213,
  148, 126, 146, 14, 180, 3, 103, 43, 210, 34,
  16, 73, 10, 206, 214, 57, 31, 112, 165, 242,
  208, 18, 53, 157, 133, 60, 85, 17, 23, 251,
  47, 54, 99, 196, 1, 128, 28, 159, 93, 25,
  39, 168, 169, 15, 154, 111,
)

/**
 * These are unpacked once, when the file's properties are initialized, and the cache has the same
 * five slots.
 */
private val encodedStrings: Array<String?> = unpackEncodedStrings()
private val decodedStrings: Array<String?> = arrayOfNulls(5)

private fun unpackEncodedStrings(): Array<String?> {
  val strings = arrayOfNulls<String>(5)
  var count = 0
  // Each block holds length-prefixed chunks masked with its own key; the first chunk's length is given.
  for ((packed, firstLength, key) in listOf(Triple("", 10, 67), Triple("", 27, 65))) {
    var offset = 0
    var length = firstLength
    while (true) {
      val chars = packed.substring(offset, offset + length).toCharArray()
      for (j in chars.indices) {
        // The mask repeats every seven characters. For example, position 9 uses CHUNK_MASK[2] = 3,
        // so with key 67 the character is XORed with 64.
        chars[j] = (chars[j].code xor (key xor CHUNK_MASK[j % 7])).toChar()
      }
      strings[count++] = String(chars).intern()
      offset += length
      if (offset >= packed.length) break
      // Each later chunk is preceded by one character whose code is that chunk's length, and that
      // character is skipped.
      length = packed[offset].code
      offset++
    }
  }
  return strings
}

private fun decryptString(id: Int, key: Int, seed: Int): String {
  // Only the low 16 bits of the mixed value are kept, and the result must fall in 0..4 to index
  // the five-slot arrays.
  val index = (id xor seed xor 0x5452) and 0xffff
  if (decodedStrings[index] == null) {
    val chars = encodedStrings[index]!!.toCharArray()
    // The first encoded character's low byte selects a shift, which is subtracted from both
    // starting keys modulo 256. For example, a low byte of 10 with shift 20 gives -10, which wraps
    // to 246.
    val shift = KEY_SHIFTS[chars[0].code and 0xff]
    val mixed = key xor seed
    var evenKey = (mixed and 0xff) - shift
    if (evenKey < 0) evenKey += 256
    var oddKey = ((mixed and 0xffff) ushr 8) - shift
    if (oddKey < 0) oddKey += 256
    // Even and odd positions use separate rolling keys fed by the decoded characters
    for (j in chars.indices) {
      if (j % 2 == 0) {
        chars[j] = (chars[j].code xor evenKey).toChar()
        // The shift-or pair rotates the 8-bit key right by three, so 0x01 becomes 0x20, and then
        // mixes in the just-decoded character.
        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
      } else {
        chars[j] = (chars[j].code xor oddKey).toChar()
        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
      }
    }
    // Caching means each index is decoded at most once, and later calls return the stored string.
    decodedStrings[index] = String(chars).intern()
  }
  return decodedStrings[index]!!
}
