/*
 * Starts dotMemory or dotTrace profiling, either by launching an IDE run configuration or by
 * attaching to a running process, and coordinates it with any session already in progress. The
 * executor type chooses the memory or trace executor. runProfiling and attachProfiler both look up
 * that executor extension, call profilingStarted, build an execution environment and hand it to
 * the platform's execution machinery. stopCurrentSessionAndAttach and the tool window icon
 * subscription both react to the host model's canStartProfiling property. Text literals come from
 * decodeString, which lazily fills a 28-entry cache from a table unpacked when the file is
 * initialized.
 */
package com.jetbrains.dotProfiler

import com.intellij.execution.ExecutionManager
import com.intellij.execution.Executor
import com.intellij.execution.ProgramRunnerUtil
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.impl.ExecutionManagerImpl
import com.intellij.execution.process.ProcessInfo
import com.intellij.execution.runners.ExecutionEnvironmentBuilder
import com.intellij.execution.runners.ExecutionUtil
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.wm.ToolWindow
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.IconManager
import com.intellij.util.ui.JBUI
import com.jetbrains.dotMemory.DotMemoryProfilingExecutor
import com.jetbrains.dotMemory.RiderDotMemoryToolWindowFactory
import com.jetbrains.dotMemory.run.configurations.DotMemoryAttachProfileState
import com.jetbrains.dotProfiler.configurations.LastUsedAttachConfiguration
import com.jetbrains.dotProfiler.configurations.run.configurations.DotProfilerData
import com.jetbrains.dotProfiler.configurations.run.configurations.setDotProfilerData
import com.jetbrains.dotProfiler.configurations.RunConfigurationToOsAndRuntimeCacheService
import com.jetbrains.dotTrace.DotTraceProfilingExecutor
import com.jetbrains.dotTrace.RiderDotTraceToolWindowFactory
import com.jetbrains.dotTrace.run.configurations.DotTraceAttachProfileState
import com.jetbrains.rd.platform.util.project
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.adviseOnce
import com.jetbrains.rd.util.reactive.hasTrueValue
import com.jetbrains.rider.model.ConfigurationView
import com.jetbrains.rider.model.DotAttachRequest
import com.jetbrains.rider.model.DotProfilingConfigurationsHost
import com.jetbrains.rider.model.dotProfilingConfigurationsHost
import com.jetbrains.rider.model.ExecutorType
import com.jetbrains.rider.projectView.solution

import icons.ReSharperIcons

import javax.swing.Icon

/**
 * Memory maps to one executor id, and every other type maps to a second id; both ids come from
 * decodeString.
 */
fun ExecutorType.getId(): String {
  return when (this) {
    ExecutorType.Memory -> decodeString(1530664716, 1530683335, -1530680566)
    else -> decodeString(1530664719, -1530671543, -1530680566)
  }
}

fun RunnerAndConfigurationSettings.runProfiling(
  dataContext: DataContext,
  profilingType: ExecutorType,
  dotProfilerData: DotProfilerData
) {
  // A missing project raises an error, unlike a missing executor or environment below, which end
  // the call silently.
  val project = dataContext.project ?: error(decodeString(-746433372, 746429933, 746449060))

  // Only Memory selects the dotMemory executor; every other ExecutorType uses dotTrace.
  val executorClass = if (profilingType == ExecutorType.Memory) {
    DotMemoryProfilingExecutor::class.java
  } else {
    DotTraceProfilingExecutor::class.java
  }

  // If no executor of that class is registered, nothing is launched and profilingStarted is not
  // called.
  val executor = Executor.EXECUTOR_EXTENSION_NAME.findExtension(executorClass) ?: return

  executor.profilingStarted()

  // When createOrNull gives no builder the call ends. Otherwise the environment targets the active
  // execution target and carries the caller's data context.
  val executionEnvironment = ExecutionEnvironmentBuilder.createOrNull(executor, this)?.let {
    it.activeTarget()
      .dataContext(dataContext)
      .build()
  } ?: return

  // The profiler data is attached to the environment before it is passed on for launch.
  executionEnvironment.setDotProfilerData(dotProfilerData)
  ExecutionManager.getInstance(project).restartRunProfile(executionEnvironment)
}

fun RunnerAndConfigurationSettings.createDotProfilerData(
  project: Project,
  configurationView: ConfigurationView
): DotProfilerData {
  // Reads the OS and runtime for this configuration from the per-project cache and pairs them,
  // unchanged, with the view.
  val osAndRuntime = RunConfigurationToOsAndRuntimeCacheService.getInstance(project).getOrThrow(configuration)
  return DotProfilerData(osAndRuntime, configurationView)
}

fun ProcessInfo.attachProfiler(project: Project, configurationView: ConfigurationView, profilingType: ExecutorType) {
  // The view is remembered as last used before the executor lookup, so it is stored even when the
  // lookup below fails.
  LastUsedAttachConfiguration.getInstance(project).selectedConfiguration = configurationView
  val executorClass = if (profilingType == ExecutorType.Memory) {
    DotMemoryProfilingExecutor::class.java
  } else {
    DotTraceProfilingExecutor::class.java
  }

  val executor = Executor.EXECUTOR_EXTENSION_NAME.findExtension(executorClass) ?: return
  executor.profilingStarted()

  val attachRequest = DotAttachRequest(pid, executableDisplayName, configurationView)
  val state = if (profilingType == ExecutorType.Memory) DotMemoryAttachProfileState(attachRequest) else DotTraceAttachProfileState(attachRequest)
  // Uses the generic attach icon when the view supplies none.
  val icon = configurationView.icon?.fromModel() ?: ReSharperIcons.DotProfiler.ProfileAttach
  // The profile name joins pid and display name with no separator; for example, pid 1234 and "app"
  // give "1234app".
  val runConfiguration = DotAttachRunProfile(project, state, "$pid$executableDisplayName", icon)
  val executionEnvironment = ExecutionEnvironmentBuilder.create(project, executor, runConfiguration).build()
  // The flags ask for no settings dialog and a newly assigned execution id.
  ProgramRunnerUtil.executeConfiguration(executionEnvironment, false, true)
}

/**
 * If there is a running profiling session, ask user to
 * cancel this session and start the selected action
 *
 * @param notificationTitle Notification dialog title
 * @param notificationMessage Notification dialog message
 * @param project Current project
 * @param lifetime Notification lifetime
 * @param launchAttach callback to start attach if user agrees to cancel current profiling session
 */
fun stopCurrentSessionAndAttach(
  @NlsContexts.DialogTitle notificationTitle: String,
  @NlsContexts.DialogMessage notificationMessage: String,
  project: Project,
  lifetime: Lifetime,
  launchAttach: () -> Unit
) {
  // The same property serves both the immediate check and the deferred subscription below.
  val canProfile = project.solution.dotProfilingConfigurationsHost.canStartProfiling

  // When the property is already true, attach starts at once and no dialog is shown.
  if (canProfile.hasTrueValue) {
    launchAttach()
    return
  }

  val dotMemoryContentDescriptor = RiderDotMemoryToolWindowFactory.getMainTab(project)?.getUserData(RunContentDescriptor.DESCRIPTOR_KEY)
  val dotTraceCompareContentDescriptor =
    RiderDotTraceToolWindowFactory.getTabContentById(project, decodeString(2102828547, 2102839918, -2102844912))?.getUserData(RunContentDescriptor.DESCRIPTOR_KEY)
  // The dotMemory main tab takes precedence. If neither tab holds a descriptor, the call ends
  // without a dialog and launchAttach is never called.
  val contentDescriptor = dotMemoryContentDescriptor ?: dotTraceCompareContentDescriptor ?: return

  val choice = Messages.showYesNoDialog(
    notificationMessage,
    notificationTitle,
    Messages.getQuestionIcon()
  )

  when (choice) {
    Messages.YES -> {
      // The subscription is made before the process is stopped, so the change caused by stopping
      // cannot be missed. adviseOnce reacts only to the first change, and attach starts only if
      // that change is true.
      canProfile.change.adviseOnce(lifetime) { if (it) launchAttach() }
      ExecutionManagerImpl.stopProcess(contentDescriptor)
    }
    // NO returns. Any other dialog result also falls through without action.
    Messages.NO -> return
  }
}

/**
 * Subscribes to profiling state updates and manages the icon of the corresponding tool window.
 * The subscription lifetime is bound to the current profiling session.
 *
 * @param lifetime a lifetime for subscription
 * @param model host model,
 * @param executorType current profiling executor type
 * @param icon current profiling icon
 * @param toolWindow profiling tool window
 */
fun subscribeToStartProfilingToUpdateToolWindowIcon(
  lifetime: Lifetime,
  model: DotProfilingConfigurationsHost,
  executorType: ExecutorType,
  icon: Icon,
  toolWindow: ToolWindow?
) {
  // view opens a nested lifetime for each value, which ends when the value changes or the outer
  // lifetime ends. The badge is shown only while the value is false and the running executor type
  // matches this one.
  model.canStartProfiling.view(lifetime) { profilingLifetime, isNotRunning ->
    if (isNotRunning || model.currentExecutorType.valueOrNull != executorType) return@view

    // The new UI gets a success badge on the icon, and the classic UI gets the live indicator.
    val runningIcon = if (ExperimentalUI.isNewUI()) {
      IconManager.getInstance().withIconBadge(icon, JBUI.CurrentTheme.IconBadge.SUCCESS)
    }
    else {
      ExecutionUtil.getLiveIndicator(icon)
    }
    toolWindow?.setIcon(runningIcon)
    // Restores the plain icon once this value's lifetime ends.
    profilingLifetime.onTermination {
      toolWindow?.setIcon(icon)
    }
  }
}

// Strings are stored masked and unmasked on first use
private fun decodeString(id: Int, seed: Int, key: Int): String {
  // Combines id and key with a constant and keeps the low 16 bits as the table index. The same
  // index serves both the packed table and the cache.
  val index = (id xor key xor 0xffffbc07.toInt()) and 0xffff
  // A cache hit returns the same interned instance without decoding again.
  decodedStrings[index]?.let { return it }
  val chars = packedStrings[index]!!.toCharArray()
  // The shift is chosen by the low byte of the first packed character, so it always falls within
  // the 256-entry table.
  val shift = STRING_SHIFTS[chars[0].code and 0xff]
  val mixed = seed xor key
  // The two starting keys are the low and second bytes of seed xor key, each reduced by shift and
  // wrapped into 0..255. For example, mixed 0x1234 and shift 0x40 give even 0x34-0x40 = -12, which
  // wraps to 244, and odd 0x12-0x40 = -46, which wraps to 210.
  var evenKey = (mixed and 0xff) - shift
  if (evenKey < 0) evenKey += 256
  var oddKey = ((mixed and 0xffff) ushr 8) - shift
  if (oddKey < 0) oddKey += 256
  // Even and odd positions keep separate running keys. After each character its key is rotated
  // right by 3 within 8 bits and xored with the decoded character, so each output depends on every
  // earlier character of the same parity.
  for (i in chars.indices) {
    if (i % 2 == 0) {
      chars[i] = (chars[i].code xor evenKey).toChar()
      evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
    } else {
      chars[i] = (chars[i].code xor oddKey).toChar()
      oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
    }
  }
  val decoded = String(chars).intern()
  decodedStrings[index] = decoded
  return decoded
}

// Two packed segments, each a run of length-prefixed chunks masked with its own key
private fun unpackStrings(): Array<String?> {
  // The size matches decodedStrings, and entries are filled in order across both segments.
  val strings = arrayOfNulls<String>(28)
  var count = 0
  // Each segment states the length of its first chunk, and every later chunk is preceded by one
  // character that gives its length.
  for ((data, firstLength, key) in listOf(Triple("", 6, 17), Triple("", 7, 46))) {
    var length = firstLength
    var position = 0
    while (true) {
      val chars = data.substring(position, position + length).toCharArray()
      for (i in chars.indices) {
        // Each character is xored with the segment key combined with a 7-entry mask, cycled by the
        // character's position within its chunk.
        chars[i] = (chars[i].code xor (key xor STRING_MASK[i % 7])).toChar()
      }
      strings[count++] = String(chars).intern()
      position += length
      // Reaching the data end closes the segment. Otherwise the next character is read as a length
      // prefix and skipped before the chunk.
      if (position >= data.length) break
      length = data[position].code
      position++
    }
  }
  return strings
}

/**
 * Declared above packedStrings so that it is initialized before unpackStrings reads it.
 */
private val STRING_MASK = intArrayOf(99, 103, 109, 61, 86, 100, 42)

/**
 * 256 entries, indexed by the low byte of a packed string's first character.
 */
private val STRING_SHIFTS = intArrayOf(
  128, 192, 76, 223, 187, 48, 61, 250, 214, 146,
  44, 233, 111, 105, 167, 253, 229, 10, 235, 96,
  242, 207, 25, 142, 4, 150, 11, 14, 238, 135,
  136, 159, 102, 241, 225, 72, 70, 24, 224, 248,
  210, 46, 116, 103, 63, 215, 155, 18, 122, 16,
  164, 200, 236, 220, 50, 69, 22, 151, 65, 221,
  212, 132, 126, 188, 84, 86, 106, 98, 156, 217,
  149, 195, 177, 55, 28, 182, 190, 244, 13, 125,
  129, 17, 219, 39, 66, 119, 77, 181, 78, 153,
  148, 45, 12, 152, 91, 147, 171, 117, 80, 216,
  211, 206, 71, 191, 2, 97, 130, 60, 180, 7,
  58, 54, 53, 113, 134, 41, 114, 110, 227, 89,
  173, 158, 203, 218, 161, 15, 202, 92, 237, 230,
  75, 231, 68, 189, 20, 56, 140, 168, 201, 100,
  93, 82, 186, 81, 30, 87, 178, 57, 49, 160,
  1, 154, 109, 83, 120, 31, 23, 42, 115, 0,
  27, 88, 40, 246, 107, 162, 205, 64, 85, 143,
  108, 121, 208, 95, 3, 79, 131, 90, 174, 243,
  137, 183, 67, 47, 184, 99, 112, 247, 94, 163,
  6, 255, 51, 199, 228, 232, 74, 139, 62, 133,
  37, 179, 209, 124, 52, 101, 5, 73, 19, 170,
  32, 245, 198, 144, 165, 226, 38, 138, 234, 172,
  193, 213, 9, 196, 118, 145, 34, 104, 169, 185,
  222, 21, 176, 127, 8, 197, 240, 36, 43, 29,
  175, 166, 251, 239, 26, 141, 59, 157, 249, 254,
  123, 194, 33, 35, 252, 204
)

/**
 * Filled once during file initialization, before any decodeString call can read it.
 */
private val packedStrings: Array<String?> = unpackStrings()

/**
 * Cache aligned with packedStrings; each slot stays null until its string is first decoded.
 */
private val decodedStrings = arrayOfNulls<String>(28)
