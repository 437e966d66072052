/*
 * Starts .NET performance or memory profiling sessions, either by launching a run configuration
 * under a profiling executor or by attaching to a running process. ExecutorType picks the executor
 * class and, for attach, the profile state. Both paths call profilingStarted on the executor
 * before they build an execution environment. stopCurrentSessionAndAttach and the tool window icon
 * subscription both read the solution model's canStartProfiling property: the first waits for it
 * to become true before attaching, and the second badges an icon while it is false. String
 * constants come from a private table that decodes each entry on first use and caches it.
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
import com.jetbrains.dotProfiler.configurations.RunConfigurationToOsAndRuntimeCacheService
import com.jetbrains.dotProfiler.configurations.run.configurations.DotProfilerData
import com.jetbrains.dotProfiler.configurations.run.configurations.DotProfilerRunProfileStateBase
import com.jetbrains.dotProfiler.configurations.run.configurations.setDotProfilerData
import com.jetbrains.dotTrace.DotTraceProfilingExecutor
import com.jetbrains.dotTrace.RiderDotTraceToolWindowFactory
import com.jetbrains.dotTrace.run.configurations.DotTraceAttachProfileState
import com.jetbrains.rd.platform.util.getProject
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.adviseOnce
import com.jetbrains.rd.util.reactive.hasTrueValue
import com.jetbrains.rider.model.ConfigurationView
import com.jetbrains.rider.model.DotAttachRequest
import com.jetbrains.rider.model.DotProfilingConfigurationsHost
import com.jetbrains.rider.model.ExecutorType
import com.jetbrains.rider.model.dotProfilingConfigurationsHost
import com.jetbrains.rider.projectView.solution
import icons.ReSharperIcons
import javax.swing.Icon

/**
 * Maps each executor type to an identifier read from EncodedStrings; the when covers both enum
 * values, so no else branch is needed.
 */
fun ExecutorType.getId() = when(this) {
    ExecutorType.Performance -> EncodedStrings.get(1388948790 - 13313, 1388948790 - 18118, 80658096898771L.toInt())
    ExecutorType.Memory -> EncodedStrings.get(1388948790 - 13312, 1388948790 - 19941, 80658096898771L.toInt())
}

fun RunnerAndConfigurationSettings.runProfiling(
    dataContext: DataContext,
    profilingType: ExecutorType,
    dotProfilerData: DotProfilerData
){
    // Throws IllegalStateException when the data context carries no project.
    val project = dataContext.getProject()
        ?: error(EncodedStrings.get(-704949734, 704966666, 118550392269305L.toInt()))
    // A missing extension makes the function return without starting anything; a found extension
    // that is not a DotProfilerExecutor makes the cast throw.
    val executor = Executor.EXECUTOR_EXTENSION_NAME.findExtension(
        when(profilingType) {
            ExecutorType.Performance -> DotTraceProfilingExecutor::class.java
            ExecutorType.Memory -> DotMemoryProfilingExecutor::class.java
        }
    ) as DotProfilerExecutor? ?: return
    executor.profilingStarted()

    // createOrNull yields null when no runner accepts this executor and these settings, and the
    // function then returns.
    val executionEnvironment = ExecutionEnvironmentBuilder.createOrNull(executor, this)
        ?.activeTarget()
        ?.dataContext(dataContext)
        ?.build() ?: return
    // The profiler data is stored on the environment before it runs, so it travels with that run.
    executionEnvironment.setDotProfilerData(dotProfilerData)

    ExecutionManager.getInstance(project).restartRunProfile(executionEnvironment)
}


/**
 * Pairs the cached OS and runtime entry for this configuration with the chosen view into the data
 * that runProfiling expects.
 */
fun RunnerAndConfigurationSettings.createDotProfilerData(project: Project, configurationView: ConfigurationView) =
    DotProfilerData(
        RunConfigurationToOsAndRuntimeCacheService.getInstance(project)
            .getOrThrow(configuration),
        configurationView
    )

fun ProcessInfo.attachProfiler(project: Project, configurationView: ConfigurationView, profilingType: ExecutorType) {
    // Both branches record the view as the project's last-used attach configuration; only the
    // executor class differs.
    val extensionClass = when(profilingType) {
        ExecutorType.Performance -> {
            LastUsedAttachConfiguration.getInstance(project).selectedConfiguration = configurationView
            DotTraceProfilingExecutor::class.java
        }
        ExecutorType.Memory -> {
            LastUsedAttachConfiguration.getInstance(project).selectedConfiguration = configurationView
            DotMemoryProfilingExecutor::class.java
        }
    }
    val executor = Executor.EXECUTOR_EXTENSION_NAME.findExtension(extensionClass) as DotProfilerExecutor? ?: return

    executor.profilingStarted()
    val attachData = DotAttachRequest(
        pid,
        executableDisplayName,
        configurationView
    )

    // The attach state is chosen by the same profiling type, so the executor and the state always
    // belong to the same profiler.
    val profileState: DotProfilerRunProfileStateBase = when(profilingType) {
        ExecutorType.Performance -> DotTraceAttachProfileState(attachData)
        ExecutorType.Memory -> DotMemoryAttachProfileState(attachData)
    }

    // The profile name joins pid and display name with no separator; for example, pid 1234 and
    // "app" give "1234app". A view without an icon falls back to the default attach icon.
    val profile = DotAttachRunProfile(
        project,
        profileState,
        pid.toString() + executableDisplayName,
        configurationView.icon?.fromModel() ?: ReSharperIcons.DotProfiler.ProfileAttach
    )
    val executionEnvironment = ExecutionEnvironmentBuilder.create(project, executor, profile).build()

    // Runs without showing the settings dialog and with a new execution id.
    ProgramRunnerUtil.executeConfiguration(executionEnvironment, false, true)
}

/**
 * Attaches at once when profiling can start. Otherwise it offers to stop the running session and
 * attaches only after the model reports that profiling can start again.
 */
fun stopCurrentSessionAndAttach(
    @NlsContexts.DialogTitle notificationTitle : String,
    @NlsContexts.DialogMessage notificationMessage : String,
    project : Project,
    lifetime: Lifetime,
    launchAttach : () -> Unit
){
    if (project.solution.dotProfilingConfigurationsHost.canStartProfiling.hasTrueValue) {
        launchAttach.invoke()
        return
    }

    // The memory tab's descriptor is preferred. If neither tab has one, the function returns
    // without asking and without attaching.
    val memoryDescriptor = RiderDotMemoryToolWindowFactory.getMainTab(project)?.getUserData(RunContentDescriptor.DESCRIPTOR_KEY)
    val traceDescriptor = RiderDotTraceToolWindowFactory.getTabContentById(project,
        EncodedStrings.get(-1311879630 - 2187, -1311879630 + 5268, 112911707143767L.toInt()))
        ?.getUserData(RunContentDescriptor.DESCRIPTOR_KEY)
    val descriptor = memoryDescriptor ?: traceDescriptor ?: return

    when (Messages.showYesNoDialog(notificationMessage, notificationTitle, Messages.getQuestionIcon())){
        Messages.YES -> {
            // The subscription is made before the process is stopped, so the change that stopping
            // causes is not missed. adviseOnce reacts only to the next change, and the attach runs
            // only if that change is true.
            project.solution.dotProfilingConfigurationsHost.canStartProfiling.change.adviseOnce(lifetime) {
                if (it)
                    launchAttach.invoke()
            }
            ExecutionManagerImpl.stopProcess(descriptor)
        }
        // Closing the dialog gives neither YES nor NO, so the function also just ends.
        Messages.NO -> return
    }
}

fun subscribeToStartProfilingToUpdateToolWindowIcon(
    lifetime: Lifetime,
    model: DotProfilingConfigurationsHost,
    executorType: ExecutorType,
    icon: Icon,
    toolWindow: ToolWindow?
) {
    // view supplies a nested lifetime for each value, and that lifetime ends when the value
    // changes or the outer lifetime ends.
    model.canStartProfiling.view(lifetime) { profilingLifetime: Lifetime, canStartProfiling: Boolean ->
        val canUpdateIcon = model.currentExecutorType.valueOrNull == executorType && !canStartProfiling
        if (canUpdateIcon) {
            val updatedIcon = if (!ExperimentalUI.isNewUI()) ExecutionUtil.getLiveIndicator(icon)
            else IconManager.getInstance().withIconBadge(icon, JBUI.CurrentTheme.IconBadge.SUCCESS)
            toolWindow?.setIcon(updatedIcon)
            // Restores the plain icon once this value's lifetime ends, for example when profiling
            // becomes possible again.
            profilingLifetime.onTermination { toolWindow?.setIcon(icon) }
        }
    }
}

// Decodes the string constants of this file from their encoded form.
private object EncodedStrings {
    /**
     * Seven keys, cycled by character index modulo 7 in unpack.
     */
    private val charKeys = intArrayOf(24, 20, 83, 98, 41, 9, 85)

    /**
     * A 256-entry table indexed by the low byte of an entry's first character in get.
     */
    private val keyTable = intArrayOf(
        175, 96, 39, 57, 177, 230, 79, 76, 136, 179,
        109, 64, 215, 52, 36, 50, 93, 152, 12, 178,
        198, 190, 7, 14, 1, 99, 59, 241, 44, 139,
        200, 103, 10, 140, 242, 164, 250, 87, 83, 46,
        110, 254, 5, 24, 119, 41, 38, 185, 141, 167,
        145, 134, 63, 165, 0, 80, 205, 117, 202, 236,
        216, 74, 92, 108, 252, 106, 15, 127, 220, 121,
        37, 124, 193, 31, 85, 81, 195, 25, 62, 138,
        151, 192, 221, 55, 142, 126, 49, 214, 9, 72,
        240, 89, 206, 22, 247, 43, 203, 225, 61, 48,
        197, 32, 163, 166, 228, 237, 211, 226, 122, 84,
        180, 187, 101, 54, 210, 238, 219, 169, 155, 251,
        201, 45, 112, 232, 105, 222, 153, 156, 20, 82,
        42, 189, 97, 158, 217, 233, 53, 181, 183, 157,
        11, 47, 16, 161, 113, 6, 150, 65, 118, 18,
        234, 249, 176, 208, 91, 69, 128, 88, 13, 100,
        120, 68, 146, 209, 132, 33, 133, 94, 28, 154,
        90, 172, 2, 95, 162, 174, 4, 19, 194, 102,
        66, 212, 35, 149, 182, 143, 184, 30, 29, 159,
        78, 168, 188, 253, 144, 67, 131, 224, 70, 148,
        245, 235, 26, 98, 40, 123, 191, 58, 255, 207,
        34, 243, 129, 239, 227, 218, 248, 229, 51, 160,
        135, 21, 71, 107, 171, 196, 75, 86, 199, 3,
        114, 73, 125, 186, 170, 60, 23, 130, 223, 115,
        246, 8, 27, 244, 137, 111, 104, 77, 17, 56,
        204, 173, 147, 116, 213, 231
    )

    /**
     * Holds 28 slots; get reads an entry by slot.
     */
    private val encoded: Array<String?>
    /**
     * A per-slot cache, so each entry is decoded only once.
     */
    private val decoded: Array<String?>

    init {
        val strings = arrayOfNulls<String>(28)
        // The second source continues filling at the count the first call returns, so its entries
        // follow the first ones.
        val count = unpack("", 6, 20, strings, 0)
        unpack("", 7, 86, strings, count)
        encoded = strings
        decoded = arrayOfNulls(28)
    }

    // Splits a length-prefixed source into entries, unmasking each one.
    private fun unpack(source: String, firstLength: Int, mask: Int, into: Array<String?>, start: Int): Int {
        // The first entry's length is passed in. After each entry, the character at the current
        // position gives the next length, and the increment at the top of the loop skips that
        // character.
        var count = start
        var position = -1
        var length = firstLength
        while (true) {
            position++
            val chars = source.substring(position, position + length).toCharArray()
            var index = 0
            do {
                // Each character is xored with mask xor charKeys[index % 7].
                chars[index] = (chars[index].code xor (mask xor charKeys[index % 7])).toChar()
                index++
            } while (index < chars.size)
            into[count++] = String(chars).intern()
            position += length
            if (position >= source.length) return count
            length = source[position].code
        }
    }

    /**
     * Derives a slot and two byte keys from the arguments, decodes that slot, caches the result
     * and returns it.
     */
    fun get(first: Int, second: Int, salt: Int): String {
        // Only the low 16 bits form the slot, and they must fall within the 28 entries.
        val slot = (first xor salt xor 0xffffbbe4.toInt()) and 0xffff
        decoded[slot]?.let { return it }
        val chars = encoded[slot]!!.toCharArray()
        // The table key depends on the stored first character, so entries with different first
        // characters use different keys.
        val key = keyTable[chars[0].code and 0xff]
        val mixed = second xor salt
        // Subtracts the table key from the low byte and wraps the result into 0..255; for example,
        // 16 - 40 = -24 becomes 232.
        var evenKey = (mixed and 0xff) - key
        if (evenKey < 0) evenKey += 256
        // Same as above, but for the second byte, giving the key for odd indexes.
        var oddKey = ((mixed and 0xffff) ushr 8) - key
        if (oddKey < 0) oddKey += 256
        for (i in chars.indices) {
            if (i % 2 == 0) {
                chars[i] = (chars[i].code xor evenKey).toChar()
                // Rotates the key right by 3 within 8 bits, then mixes in the decoded character.
                // Each key therefore depends on the earlier outputs of the same parity, so
                // characters must be decoded in order.
                evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
            } else {
                chars[i] = (chars[i].code xor oddKey).toChar()
                oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
            }
        }
        // Interned and cached, so later calls for this slot return the same instance.
        val text = String(chars).intern()
        decoded[slot] = text
        return text
    }
}
