/*
 * Tracks, per project, which run configuration is selected, which OS and runtime it targets, and
 * which profiling configuration is active for that runtime, and starts a profiling run with the
 * chosen one. The nested listener pushes each run-configuration selection into
 * currentRunConfiguration on the protocol scheduler. The init handlers react by looking up the OS
 * and runtime in the cache service and storing it in runConfigurationOsAndRuntime. Only then do
 * they ask the host for the active configuration id and the full configuration list.
 * selectedConfigurationView joins those two properties into the single view that runProfiling
 * reads, so the id and list must be refreshed after the runtime is set.
 */
package com.jetbrains.dotProfiler.configurations

import com.intellij.execution.RunManager
import com.intellij.execution.RunManagerListener
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.dotProfiler.notSupported
import com.jetbrains.dotProfiler.createDotProfilerData
import com.jetbrains.dotProfiler.getActiveConfiguration
import com.jetbrains.dotProfiler.getAllConfigurations
import com.jetbrains.dotProfiler.runProfiling
import com.jetbrains.dotProfiler.setActiveProfileConfigurationForCurrentRuntime
import com.jetbrains.dotTrace.BootstrapHost
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.IViewableMap
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.compose
import com.jetbrains.rd.util.threading.coroutines.launch
import com.jetbrains.rider.model.ConfigurationId
import com.jetbrains.rider.model.ConfigurationView
import com.jetbrains.rider.model.DotProfilingConfigurationsHost
import com.jetbrains.rider.model.ExecutorType
import com.jetbrains.rider.model.OsAndRuntime
import com.jetbrains.rider.model.dotProfilingConfigurationsHost
import com.jetbrains.rider.projectView.solution
import com.jetbrains.rider.protocol.protocol
import java.lang.invoke.CallSite
import java.lang.invoke.ConstantCallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.util.concurrent.atomic.AtomicReference
import javax.swing.SwingUtilities

/**
 * One instance exists per project. LifetimedService supplies serviceLifetime, which scopes the two
 * subscriptions made in init so they end when the service is disposed.
 */
@Service(Service.Level.PROJECT)
class ProfilingConfigurationsManager(private val project: Project) : LifetimedService() {
    companion object {
        /**
         * Uses project.service(), which creates the instance on first request, unlike
         * tryGetInstance below.
         */
        fun getInstance(project: Project): ProfilingConfigurationsManager = project.service()

        /**
         * The nullable result lets the listener skip its update with a safe call when getService
         * yields no instance.
         */
        private fun tryGetInstance(project: Project): ProfilingConfigurationsManager? =
            project.getService(ProfilingConfigurationsManager::class.java)

    private lateinit var encodedStrings: Array<String>
    private lateinit var decodedStrings: Array<String?>

    // Decodes the string at the slot picked by first and key, caching the interned result.
    private fun decodeString(first: Int, second: Int, key: Int): String {
      val index = ((first xor key xor 0x641B) and 0xFFFF)
      val cached = decodedStrings[index]
      if (cached == null) {
        val encoded = encodedStrings[index]
        val chars = encoded.toCharArray()
        val seedStart: Int = (chars[0].code and 0xFF).let { sel ->
          when (sel) {
            0x00 -> 0xAB
            0x01 -> 0xB1
            0x02 -> 0x3F
            0x03 -> 0x86
            0x04 -> 0xC7
            0x05 -> 0xF5
            0x06 -> 0x5D
            0x07 -> 0x01
            0x08 -> 0x3C
            0x09 -> 0x6A
            0x0A -> 0x2E
            0x0B -> 0xB7
            0x0C -> 0x23
            0x0D -> 0xB0
            0x0E -> 0xBD
            0x0F -> 0x41
            0x10 -> 0x72
            0x11 -> 0xC6
            0x12 -> 0x7C
            0x13 -> 0x65
            0x14 -> 0xDC
            0x15 -> 0x36
            0x16 -> 0x0D
            0x17 -> 0xDE
            0x18 -> 0x04
            0x19 -> 0x14
            0x1A -> 0x31
            0x1B -> 0xED
            0x1C -> 0x7A
            0x1D -> 0xC9
            0x1E -> 0xD1
            0x1F -> 0xEC
            0x20 -> 0xC2
            0x21 -> 0x78
            0x22 -> 0x67
            0x23 -> 0xD7
            0x24 -> 0x7D
            0x25 -> 0x32
            0x26 -> 0x69
            0x27 -> 0xD4
            0x28 -> 0x50
            0x29 -> 0x64
            0x2A -> 0x42
            0x2B -> 0xA5
            0x2C -> 0x45
            0x2D -> 0xEE
            0x2E -> 0x4A
            0x2F -> 0xBF
            0x30 -> 0x3D
            0x31 -> 0x09
            0x32 -> 0xD5
            0x33 -> 0x34
            0x34 -> 0x5C
            0x35 -> 0x00
            0x36 -> 0x9D
            0x37 -> 0x40
            0x38 -> 0x19
            0x39 -> 0xB4
            0x3A -> 0x29
            0x3B -> 0x2C
            0x3C -> 0x87
            0x3D -> 0x5E
            0x3E -> 0x66
            0x3F -> 0x89
            0x40 -> 0xA1
            0x41 -> 0xFB
            0x42 -> 0x7F
            0x43 -> 0x7E
            0x44 -> 0x62
            0x45 -> 0x93
            0x46 -> 0x9C
            0x47 -> 0x55
            0x48 -> 0x8C
            0x49 -> 0xE5
            0x4A -> 0xFD
            0x4B -> 0x33
            0x4C -> 0x6B
            0x4D -> 0x4F
            0x4E -> 0xFF
            0x4F -> 0x6F
            0x50 -> 0x38
            0x51 -> 0x43
            0x52 -> 0xD3
            0x53 -> 0x44
            0x54 -> 0xE3
            0x55 -> 0x82
            0x56 -> 0xAD
            0x57 -> 0x3A
            0x58 -> 0xCE
            0x59 -> 0x20
            0x5A -> 0x2A
            0x5B -> 0xCA
            0x5C -> 0x63
            0x5D -> 0x28
            0x5E -> 0xAF
            0x5F -> 0xE6
            0x60 -> 0xDB
            0x61 -> 0x5F
            0x62 -> 0x8B
            0x63 -> 0x6E
            0x64 -> 0x1E
            0x65 -> 0x6D
            0x66 -> 0x8D
            0x67 -> 0x18
            0x68 -> 0xA7
            0x69 -> 0x99
            0x6A -> 0xCB
            0x6B -> 0x85
            0x6C -> 0xEA
            0x6D -> 0xFA
            0x6E -> 0x8A
            0x6F -> 0xF9
            0x70 -> 0xAC
            0x71 -> 0xC4
            0x72 -> 0xEB
            0x73 -> 0x94
            0x74 -> 0x0A
            0x75 -> 0x79
            0x76 -> 0x2B
            0x77 -> 0x2D
            0x78 -> 0x11
            0x79 -> 0xA0
            0x7A -> 0xF4
            0x7B -> 0xF6
            0x7C -> 0xE0
            0x7D -> 0x8E
            0x7E -> 0x61
            0x7F -> 0x80
            0x80 -> 0xDD
            0x81 -> 0x3E
            0x82 -> 0xFC
            0x83 -> 0x21
            0x84 -> 0xC1
            0x85 -> 0x75
            0x86 -> 0x88
            0x87 -> 0x98
            0x88 -> 0xB6
            0x89 -> 0x4B
            0x8A -> 0x37
            0x8B -> 0x77
            0x8C -> 0xAE
            0x8D -> 0x3B
            0x8E -> 0x27
            0x8F -> 0x0E
            0x90 -> 0x95
            0x91 -> 0x9A
            0x92 -> 0x24
            0x93 -> 0xA9
            0x94 -> 0xF1
            0x95 -> 0x22
            0x96 -> 0xF2
            0x97 -> 0x13
            0x98 -> 0x39
            0x99 -> 0xA3
            0x9A -> 0xE7
            0x9B -> 0xCD
            0x9C -> 0x60
            0x9D -> 0x7B
            0x9E -> 0x1C
            0x9F -> 0x1F
            0xA0 -> 0xA6
            0xA1 -> 0xA4
            0xA2 -> 0x70
            0xA3 -> 0x05
            0xA4 -> 0x53
            0xA5 -> 0x4C
            0xA6 -> 0x0B
            0xA7 -> 0xD2
            0xA8 -> 0x9F
            0xA9 -> 0x84
            0xAA -> 0x56
            0xAB -> 0x8F
            0xAC -> 0x02
            0xAD -> 0xB8
            0xAE -> 0xD6
            0xAF -> 0x52
            0xB0 -> 0x1A
            0xB1 -> 0x08
            0xB2 -> 0xBB
            0xB3 -> 0x74
            0xB4 -> 0x0F
            0xB5 -> 0x58
            0xB6 -> 0xF8
            0xB7 -> 0xFE
            0xB8 -> 0x9B
            0xB9 -> 0x54
            0xBA -> 0x03
            0xBB -> 0xD8
            0xBC -> 0x91
            0xBD -> 0xAA
            0xBE -> 0x1B
            0xBF -> 0xF3
            0xC0 -> 0xB9
            0xC1 -> 0x71
            0xC2 -> 0xE9
            0xC3 -> 0xA2
            0xC4 -> 0x97
            0xC5 -> 0x1D
            0xC6 -> 0xE4
            0xC7 -> 0xB2
            0xC8 -> 0x17
            0xC9 -> 0xC5
            0xCA -> 0x06
            0xCB -> 0x6C
            0xCC -> 0x59
            0xCD -> 0x5A
            0xCE -> 0xDF
            0xCF -> 0x49
            0xD0 -> 0x96
            0xD1 -> 0xBA
            0xD2 -> 0xBE
            0xD3 -> 0xEF
            0xD4 -> 0xBC
            0xD5 -> 0x2F
            0xD6 -> 0x30
            0xD7 -> 0x90
            0xD8 -> 0xB3
            0xD9 -> 0x57
            0xDA -> 0x35
            0xDB -> 0x4E
            0xDC -> 0x9E
            0xDD -> 0x68
            0xDE -> 0xD9
            0xDF -> 0xE1
            0xE0 -> 0x73
            0xE1 -> 0x4D
            0xE2 -> 0xCF
            0xE3 -> 0x10
            0xE4 -> 0xCC
            0xE5 -> 0x16
            0xE6 -> 0xE2
            0xE7 -> 0xDA
            0xE8 -> 0xB5
            0xE9 -> 0x5B
            0xEA -> 0x47
            0xEB -> 0x15
            0xEC -> 0x0C
            0xED -> 0x92
            0xEE -> 0xC8
            0xEF -> 0xC0
            0xF0 -> 0x51
            0xF1 -> 0x26
            0xF2 -> 0xF7
            0xF3 -> 0xE8
            0xF4 -> 0x25
            0xF5 -> 0x83
            0xF6 -> 0xA8
            0xF7 -> 0x76
            0xF8 -> 0x81
            0xF9 -> 0x12
            0xFA -> 0x46
            0xFB -> 0x07
            0xFC -> 0xD0
            0xFD -> 0xC3
            0xFE -> 0x48
            else -> 0xF0
          }
        }
        // Two rolling 8-bit keys, taken from the low and high byte of
        // (second xor key), alternate over even and odd positions; each is
        // rotated and mixed with the char it just decoded.
        var keyLow = (((second xor key) and 0xFF) - seedStart)
        if (keyLow < 0) keyLow += 256
        var keyHigh = ((((second xor key) and 0xFFFF) ushr 8) - seedStart)
        if (keyHigh < 0) keyHigh += 256
        var step = 0
        while (step < chars.size) {
          if ((step % 2) == 0) {
            chars[step] = (chars[step].code xor keyLow).toChar()
            keyLow = ((((keyLow ushr 3) or (keyLow shl 5)) xor chars[step].code) and 0xFF)
          } else {
            chars[step] = (chars[step].code xor keyHigh).toChar()
            keyHigh = ((((keyHigh ushr 3) or (keyHigh shl 5)) xor chars[step].code) and 0xFF)
          }
          step++
        }
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }

    // Each call below links its call site through BootstrapHost once and keeps it in Linkage.cells.
    private fun firstLinkedInt(first: Long, second: Long): Int {
      var linked = Linkage.cells.get(0)
      if (linked == null) {
        linked = try {
          Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "K", intOfLongsType()), null)
        } catch (error: LinkageError) {
          Linkage.keep(0, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(first, second) as Int
      } catch (thrown: Throwable) {
        throw Linkage.pass(thrown)
      }
    }

    private fun bootstrapHandle(): MethodHandle {
      var linked = Linkage.cells.get(1)
      if (linked == null) {
        linked = try {
          Linkage.keep(1, MethodHandles.lookup().findStatic(BootstrapHost::class.java, "a", bootstrapType()), null)
        } catch (error: ReflectiveOperationException) {
          Linkage.keep(1, null, Linkage.failure(error))
        } catch (error: LinkageError) {
          Linkage.keep(1, null, error)
        }
      }
      return linked.get() as MethodHandle
    }

    private fun bootstrapType(): MethodType {
      val parameters = arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
      return MethodType.methodType(CallSite::class.java, parameters)
    }

    private fun intOfLongsType(): MethodType {
      val parameters = arrayOf<Class<*>>(Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!)
      return MethodType.methodType(Int::class.javaPrimitiveType!!, parameters)
    }

    private fun linkedVoid(receiver: Any?, first: Long, second: Long) {
      var linked = Linkage.cells.get(2)
      if (linked == null) {
        linked = try {
          Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "K", voidOfObjectLongsType()), null)
        } catch (error: LinkageError) {
          Linkage.keep(2, null, error)
        }
      }
      try {
        (linked.get() as CallSite).target.invokeExact(receiver, first, second)
      } catch (thrown: Throwable) {
        throw Linkage.pass(thrown)
      }
    }

    private fun voidOfObjectLongsType(): MethodType {
      val parameters = arrayOf<Class<*>>(Any::class.java, Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!)
      return MethodType.methodType(Void.TYPE, parameters)
    }

    private fun firstLinkedError(receiver: Any?, first: Long, second: Long): IllegalStateException {
      var linked = Linkage.cells.get(3)
      if (linked == null) {
        linked = try {
          Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "K", errorOfObjectLongsType()), null)
        } catch (error: LinkageError) {
          Linkage.keep(3, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(receiver, first, second) as IllegalStateException
      } catch (thrown: Throwable) {
        throw Linkage.pass(thrown)
      }
    }

    private fun errorOfObjectLongsType(): MethodType {
      val parameters = arrayOf<Class<*>>(Any::class.java, Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!)
      return MethodType.methodType(IllegalStateException::class.java, parameters)
    }

    private fun secondLinkedInt(first: Long, second: Long): Int {
      var linked = Linkage.cells.get(4)
      if (linked == null) {
        linked = try {
          Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "K", intOfLongsType()), null)
        } catch (error: LinkageError) {
          Linkage.keep(4, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(first, second) as Int
      } catch (thrown: Throwable) {
        throw Linkage.pass(thrown)
      }
    }

    private fun secondLinkedError(receiver: Any?, first: Long, second: Long): IllegalStateException {
      var linked = Linkage.cells.get(5)
      if (linked == null) {
        linked = try {
          Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "K", errorOfObjectLongsType()), null)
        } catch (error: LinkageError) {
          Linkage.keep(5, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(receiver, first, second) as IllegalStateException
      } catch (thrown: Throwable) {
        throw Linkage.pass(thrown)
      }
    }

    private fun thirdLinkedError(receiver: Any?, first: Long, second: Long): IllegalStateException {
      var linked = Linkage.cells.get(6)
      if (linked == null) {
        linked = try {
          Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "K", errorOfObjectLongsType()), null)
        } catch (error: LinkageError) {
          Linkage.keep(6, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(receiver, first, second) as IllegalStateException
      } catch (thrown: Throwable) {
        throw Linkage.pass(thrown)
      }
    }

    private fun fourthLinkedError(receiver: Any?, first: Long, second: Long): IllegalStateException {
      var linked = Linkage.cells.get(7)
      if (linked == null) {
        linked = try {
          Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "K", errorOfObjectLongsType()), null)
        } catch (error: LinkageError) {
          Linkage.keep(7, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(receiver, first, second) as IllegalStateException
      } catch (thrown: Throwable) {
        throw Linkage.pass(thrown)
      }
    }

    private fun fifthLinkedError(receiver: Any?, first: Long, second: Long): IllegalStateException {
      var linked = Linkage.cells.get(8)
      if (linked == null) {
        linked = try {
          Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "K", errorOfObjectLongsType()), null)
        } catch (error: LinkageError) {
          Linkage.keep(8, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(receiver, first, second) as IllegalStateException
      } catch (thrown: Throwable) {
        throw Linkage.pass(thrown)
      }
    }
        private lateinit var stringTable: Array<String>
        private lateinit var stringCache: Array<String?>
    }

    /**
     * Holds the configuration list the host reports for the current OS and runtime. It is null
     * while no run configuration is selected, or when the runtime has not been resolved.
     */
    private val activeRuntimeConfigurationsNullable = Property<List<ConfigurationView>?>(null)
    /**
     * Holds the id the host reports as active for the current OS and runtime. It is null under the
     * same conditions as the list above.
     */
    private val activeOsAndRuntimeProfileConfiguration = Property<ConfigurationId?>(null)

    /**
     * Recomputed whenever either source property changes. It yields null when the list is null or
     * no entry carries the id. For example, with list ids [A, B] and active id C, the view is
     * null, and runProfiling would then fail its checkNotNull.
     */
    val selectedConfigurationView: IPropertyView<ConfigurationView?> = activeRuntimeConfigurationsNullable.compose(activeOsAndRuntimeProfileConfiguration) { configurationsList, id ->
        configurationsList?.firstOrNull { it.id == id }
    }

    /**
     * Written by both init handlers and read by the two update methods, which treat null as "clear
     * the derived state".
     */
    val runConfigurationOsAndRuntime: IProperty<OsAndRuntime?> = Property(null)

    /**
     * Set only from MyRunManagerListener through tryGetInstance, and always inside a coroutine on
     * the protocol scheduler. Its advise handler in init therefore runs there too.
     */
    private val currentRunConfiguration = Property<RunnerAndConfigurationSettings?>(null)

    init {
        // The cache service maps a run configuration to its OS and runtime. getOrCompute is used
        // on selection, and its updates map is watched for later changes.
        val service = RunConfigurationToOsAndRuntimeCacheService.getInstance(project)
        // The elvis on the next line returns from the handler when no run configuration is
        // selected. Otherwise the event key is compared by reference (===) with the selected
        // configuration, so updates for any other configuration are ignored.
        service.updates.advise(serviceLifetime) { event ->
            if (event.key === currentRunConfiguration.value?.configuration ?: return@advise) {
                // When this is null, only runConfigurationOsAndRuntime changes; the configuration
                // list and active id keep their previous values.
                val osAndRuntime = event.newValueOpt
                runConfigurationOsAndRuntime.set(osAndRuntime)

                // recompute existing configurations
                if (osAndRuntime != null) {
                    // The active id is refreshed before the list. Between the two sets,
                    // selectedConfigurationView is evaluated once with the new id against the old
                    // list.
                    val host = project.solution.dotProfilingConfigurationsHost
                    updateActiveRuntimeProfileConfiguration(host)
                    updateConfigurationsNullable(host)
                }
            }
        }

        // Runs on every selection change pushed by MyRunManagerListener, including a change to
        // null.
        currentRunConfiguration.advise(serviceLifetime) { newRunConfiguration ->
            if (newRunConfiguration == null) {
                activeRuntimeConfigurationsNullable.set(null)
                runConfigurationOsAndRuntime.set(null)
                activeOsAndRuntimeProfileConfiguration.set(null)
                return@advise
            }
            // Returns the cached OS and runtime, or computes one. A null result leaves the list
            // and active id as they were, because only the non-null branch below refreshes them.
            val osAndRuntime = service.getOrCompute(newRunConfiguration)
            runConfigurationOsAndRuntime.set(osAndRuntime)

            if (osAndRuntime != null) {
                val host = project.solution.dotProfilingConfigurationsHost

                // Must follow the set of runConfigurationOsAndRuntime above, because both update
                // methods read that property rather than taking the value as an argument.
                updateActiveRuntimeProfileConfiguration(host)
                updateConfigurationsNullable(host)
            }
        }
    }

    /**
     * Starts profiling for the run configuration currently selected in RunManager, which may
     * differ from currentRunConfiguration if a selection event is still queued on the scheduler.
     */
    fun runProfiling(
        dataContext: DataContext,
        profilingType: ExecutorType?
    ) {
        val runManager = RunManager.getInstance(project)
        // A missing run configuration or a null profilingType makes the call a silent no-op. A
        // missing profiling configuration view instead throws IllegalStateException from
        // checkNotNull.
        val selectedConfiguration = runManager.selectedConfiguration ?: return
        val executorType = profilingType ?: return
        val selectedProfilingConfiguration = checkNotNull(selectedConfigurationView.value)

        // The profiler data is built from the run configuration together with the chosen profiling
        // configuration, and is then handed to the run with the requested executor type.
        val data = selectedConfiguration.createDotProfilerData(project, selectedProfilingConfiguration)
        selectedConfiguration.runProfiling(dataContext, executorType, data)
    }

    /**
     * Reads the OS and runtime from runConfigurationOsAndRuntime at call time. When it is null the
     * list is cleared; otherwise the list is replaced with whatever getAllConfigurations returns
     * for it.
     */
    private fun updateConfigurationsNullable(host: DotProfilingConfigurationsHost) {
        val osAndRuntime = runConfigurationOsAndRuntime.value
        if (osAndRuntime == null) {
            activeRuntimeConfigurationsNullable.set(null)
            return
        }
        activeRuntimeConfigurationsNullable.set(getAllConfigurations(host, osAndRuntime))
    }

    /**
     * Mirrors updateConfigurationsNullable for the active id. getActiveConfiguration may itself
     * return null, which also makes selectedConfigurationView null.
     */
    private fun updateActiveRuntimeProfileConfiguration(
        host: DotProfilingConfigurationsHost,
    ) {
        val osAndRuntime = runConfigurationOsAndRuntime.value
        if (osAndRuntime == null) {
            activeOsAndRuntimeProfileConfiguration.set(null)
            return
        }
        activeOsAndRuntimeProfileConfiguration.set(getActiveConfiguration(host, osAndRuntime))
    }

    /** Change event handler when configuration tracked by [runConfigurationOsAndRuntime] changes.
     *
     * Updates [runConfigurationOsAndRuntime] with new correct value.
     */
    private fun updateRuntimeOnConfigurationChange(e: IViewableMap.Event<RunConfiguration, OsAndRuntime>) {
        // We listen only to changes to currently selected config
        if (e.key != currentRunConfiguration.value?.configuration)
            return

        // If no new value was provided
        runConfigurationOsAndRuntime.set(e.newValueOpt ?: OsAndRuntime.notSupported)
    }

    /** Selection event handler for active run configuration.
     *
     * Updates [runConfigurationOsAndRuntime] on manual configuration selection.
     */
    private fun updateRuntimeOnSettingSelected(
        runConfigToOsAndRuntime: RunConfigurationToOsAndRuntimeCacheService,
        settings: RunnerAndConfigurationSettings?,
    ) {
        val newValue = if (settings == null)
            null
        else
            settings.configuration?.let { runConfigToOsAndRuntime[it] }

        runConfigurationOsAndRuntime.set(newValue ?: OsAndRuntime.notSupported)
    }

    /** Tries to find a [ConfigurationView] that was previously selected or would be best fitting fallback*/
    private fun findSelectedConfigurationView(list: List<ConfigurationView>?, previousSelectedConfigurationId: ConfigurationId?): ConfigurationView? {
        val result = if (previousSelectedConfigurationId == null || list.isNullOrEmpty())
            null
        else
            list.find { it.id == previousSelectedConfigurationId }
                ?: list.find { it.isAvailable }
                ?: list.first()

        // If presented and selected are different, re-apply the selected one on the EDT
        if (result?.id != previousSelectedConfigurationId)
            SwingUtilities.invokeLater{
                project.solution.dotProfilingConfigurationsHost.setActiveProfileConfigurationForCurrentRuntime(project, previousSelectedConfigurationId)
            }

        return result
    }

    /**
     * Registered as a RunManager listener. It forwards selection and load events to the project's
     * service, so the service never subscribes to RunManager itself.
     */
    class MyRunManagerListener(val project: Project) : RunManagerListener {
        // The selected run configuration, when it is chosen and when the run manager has loaded.
        override fun runConfigurationSelected(settings: RunnerAndConfigurationSettings?) {
            // The default project is a template project with no solution, so events for it are
            // dropped before any service lookup.
            if (project.isDefault) return
            // Launched on the protocol scheduler within the project lifetime. The property write
            // then happens on that scheduler's thread, and no write is queued once the project
            // lifetime has ended.
            project.lifetime.launch(project.protocol.scheduler) { tryGetInstance(project)?.currentRunConfiguration?.set(settings) }
        }

        /**
         * Runs on every state load, not only the first, since isFirstLoadState is not checked. The
         * service then picks up the selection restored by RunManager even when no selection event
         * follows.
         */
        override fun stateLoaded(runManager: RunManager, isFirstLoadState: Boolean) {
            if (project.isDefault) return
            project.lifetime.launch(project.protocol.scheduler) { tryGetInstance(project)?.currentRunConfiguration?.set(runManager.selectedConfiguration) }
        }

        companion object {
            private lateinit var encodedStrings: Array<String>
            private lateinit var decodedStrings: Array<String?>

            @JvmStatic
            private fun passThrough(e: IllegalStateException): IllegalStateException {
                return e
            }

            // Decodes an entry of the encoded string table once and caches the interned result.
            @JvmStatic
            private fun decode(i: Int, i1: Int, i2: Int): String {
                val index = (i xor i2 xor 0x4c04) and 0xffff
                if (decodedStrings[index] == null) {
                    val chars = encodedStrings[index].toCharArray()
                    val seed = when (chars[0].code and 0xff) {
                        0 -> 85
                        1 -> 239
                        2 -> 77
                        3 -> 61
                        4 -> 166
                        5 -> 234
                        6 -> 236
                        7 -> 73
                        8 -> 39
                        9 -> 124
                        10 -> 235
                        11 -> 95
                        12 -> 81
                        13 -> 129
                        14 -> 163
                        15 -> 5
                        16 -> 132
                        17 -> 3
                        18 -> 24
                        19 -> 135
                        20 -> 197
                        21 -> 118
                        22 -> 224
                        23 -> 22
                        24 -> 125
                        25 -> 18
                        26 -> 31
                        27 -> 87
                        28 -> 207
                        29 -> 157
                        30 -> 90
                        31 -> 190
                        32 -> 103
                        33 -> 70
                        34 -> 122
                        35 -> 148
                        36 -> 214
                        37 -> 137
                        38 -> 150
                        39 -> 204
                        40 -> 117
                        41 -> 241
                        42 -> 165
                        43 -> 231
                        44 -> 67
                        45 -> 151
                        46 -> 170
                        47 -> 7
                        48 -> 120
                        49 -> 66
                        50 -> 86
                        51 -> 80
                        52 -> 40
                        53 -> 28
                        54 -> 99
                        55 -> 100
                        56 -> 46
                        57 -> 220
                        58 -> 37
                        59 -> 2
                        60 -> 134
                        61 -> 136
                        62 -> 62
                        63 -> 187
                        64 -> 147
                        65 -> 181
                        66 -> 26
                        67 -> 242
                        68 -> 173
                        69 -> 121
                        70 -> 206
                        71 -> 168
                        72 -> 36
                        73 -> 205
                        74 -> 114
                        75 -> 211
                        76 -> 48
                        77 -> 27
                        78 -> 145
                        79 -> 44
                        80 -> 128
                        81 -> 140
                        82 -> 29
                        83 -> 30
                        84 -> 182
                        85 -> 229
                        86 -> 141
                        87 -> 133
                        88 -> 12
                        89 -> 4
                        90 -> 21
                        91 -> 233
                        92 -> 23
                        93 -> 152
                        94 -> 203
                        95 -> 92
                        96 -> 230
                        97 -> 49
                        98 -> 64
                        99 -> 246
                        100 -> 25
                        101 -> 228
                        102 -> 59
                        103 -> 192
                        104 -> 213
                        105 -> 184
                        106 -> 0
                        107 -> 167
                        108 -> 188
                        109 -> 179
                        110 -> 112
                        111 -> 139
                        112 -> 191
                        113 -> 105
                        114 -> 153
                        115 -> 110
                        116 -> 15
                        117 -> 102
                        118 -> 54
                        119 -> 14
                        120 -> 35
                        121 -> 218
                        122 -> 158
                        123 -> 227
                        124 -> 215
                        125 -> 69
                        126 -> 194
                        127 -> 104
                        128 -> 249
                        129 -> 216
                        130 -> 123
                        131 -> 225
                        132 -> 248
                        133 -> 245
                        134 -> 174
                        135 -> 159
                        136 -> 189
                        137 -> 202
                        138 -> 219
                        139 -> 68
                        140 -> 74
                        141 -> 217
                        142 -> 243
                        143 -> 108
                        144 -> 160
                        145 -> 154
                        146 -> 251
                        147 -> 52
                        148 -> 138
                        149 -> 209
                        150 -> 226
                        151 -> 63
                        152 -> 76
                        153 -> 9
                        154 -> 156
                        155 -> 72
                        156 -> 162
                        157 -> 130
                        158 -> 176
                        159 -> 34
                        160 -> 237
                        161 -> 126
                        162 -> 19
                        163 -> 221
                        164 -> 127
                        165 -> 65
                        166 -> 78
                        167 -> 57
                        168 -> 53
                        169 -> 50
                        170 -> 45
                        171 -> 199
                        172 -> 200
                        173 -> 113
                        174 -> 172
                        175 -> 94
                        176 -> 144
                        177 -> 244
                        178 -> 13
                        179 -> 169
                        180 -> 142
                        181 -> 20
                        182 -> 106
                        183 -> 210
                        184 -> 1
                        185 -> 119
                        186 -> 149
                        187 -> 47
                        188 -> 183
                        189 -> 79
                        190 -> 201
                        191 -> 60
                        192 -> 252
                        193 -> 250
                        194 -> 10
                        195 -> 222
                        196 -> 56
                        197 -> 255
                        198 -> 253
                        199 -> 88
                        200 -> 146
                        201 -> 55
                        202 -> 42
                        203 -> 43
                        204 -> 83
                        205 -> 175
                        206 -> 180
                        207 -> 71
                        208 -> 131
                        209 -> 33
                        210 -> 155
                        211 -> 32
                        212 -> 186
                        213 -> 238
                        214 -> 41
                        215 -> 84
                        216 -> 223
                        217 -> 198
                        218 -> 98
                        219 -> 177
                        220 -> 254
                        221 -> 247
                        222 -> 82
                        223 -> 171
                        224 -> 240
                        225 -> 193
                        226 -> 93
                        227 -> 38
                        228 -> 58
                        229 -> 16
                        230 -> 17
                        231 -> 107
                        232 -> 109
                        233 -> 97
                        234 -> 208
                        235 -> 101
                        236 -> 143
                        237 -> 75
                        238 -> 116
                        239 -> 115
                        240 -> 195
                        241 -> 178
                        242 -> 11
                        243 -> 161
                        244 -> 212
                        245 -> 51
                        246 -> 6
                        247 -> 232
                        248 -> 96
                        249 -> 111
                        250 -> 89
                        251 -> 91
                        252 -> 164
                        253 -> 196
                        254 -> 8
                        else -> 185
                    }
                    val key = i1 xor i2
                    var evenKey = (key and 0xff) - seed
                    if (evenKey < 0) {
                        evenKey += 256
                    }
                    var oddKey = ((key and 0xffff) ushr 8) - seed
                    if (oddKey < 0) {
                        oddKey += 256
                    }
                    // Even and odd positions each use their own rolling key.
                    for (pos in chars.indices) {
                        val c = chars[pos]
                        if (pos % 2 == 0) {
                            chars[pos] = (c.code xor evenKey).toChar()
                            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[pos].code) and 0xff
                        } else {
                            chars[pos] = (c.code xor oddKey).toChar()
                            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[pos].code) and 0xff
                        }
                    }
                    decodedStrings[index] = String(chars).intern()
                }
                // This is non-null because the branch above stored the entry when it was missing.
                return decodedStrings[index]!!
            }

            @JvmStatic
            private fun linkedInt56(p0: Long, p1: Long): Int {
                val linked = CallSiteLinkage.cells[56] ?: try {
                    CallSiteLinkage.keep(56, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "K", intSiteType()), null)
                } catch (error: LinkageError) {
                    CallSiteLinkage.keep(56, null, error)
                }
                try {
                    return (linked.get() as CallSite).target.invokeExact(p0, p1) as Int
                } catch (thrown: Throwable) {
                    throw CallSiteLinkage.pass(thrown)
                }
            }

            // Bootstrap method shared by all call sites of this class.
            @JvmStatic
            private fun bootstrapHandle(): MethodHandle {
                val linked = CallSiteLinkage.cells[57] ?: try {
                    CallSiteLinkage.keep(57, MethodHandles.lookup().findStatic(BootstrapHost::class.java, "a", bootstrapType()), null)
                } catch (error: ReflectiveOperationException) {
                    CallSiteLinkage.keep(57, null, CallSiteLinkage.failure(error))
                } catch (error: LinkageError) {
                    CallSiteLinkage.keep(57, null, error)
                }
                return linked.get() as MethodHandle
            }

            @JvmStatic
            private fun bootstrapType(): MethodType {
                val parameters = arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
                return MethodType.methodType(CallSite::class.java, parameters)
            }

            @JvmStatic
            private fun intSiteType(): MethodType {
                val parameters = arrayOf<Class<*>>(Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!)
                return MethodType.methodType(Int::class.javaPrimitiveType, parameters)
            }

            @JvmStatic
            private fun linkedException58(p0: Any?, p1: Long, p2: Long): IllegalStateException {
                val linked = CallSiteLinkage.cells[58] ?: try {
                    CallSiteLinkage.keep(58, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "K", exceptionSiteType()), null)
                } catch (error: LinkageError) {
                    CallSiteLinkage.keep(58, null, error)
                }
                try {
                    return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as IllegalStateException
                } catch (thrown: Throwable) {
                    throw CallSiteLinkage.pass(thrown)
                }
            }

            @JvmStatic
            private fun exceptionSiteType(): MethodType {
                val parameters = arrayOf<Class<*>>(Any::class.java, Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!)
                return MethodType.methodType(IllegalStateException::class.java, parameters)
            }

            @JvmStatic
            private fun linkedException59(p0: Any?, p1: Long, p2: Long): IllegalStateException {
                val linked = CallSiteLinkage.cells[59] ?: try {
                    CallSiteLinkage.keep(59, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "K", exceptionSiteType()), null)
                } catch (error: LinkageError) {
                    CallSiteLinkage.keep(59, null, error)
                }
                try {
                    return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as IllegalStateException
                } catch (thrown: Throwable) {
                    throw CallSiteLinkage.pass(thrown)
                }
            }

            @JvmStatic
            private fun linkedInt60(p0: Long, p1: Long): Int {
                val linked = CallSiteLinkage.cells[60] ?: try {
                    CallSiteLinkage.keep(60, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "K", intSiteType()), null)
                } catch (error: LinkageError) {
                    CallSiteLinkage.keep(60, null, error)
                }
                try {
                    return (linked.get() as CallSite).target.invokeExact(p0, p1) as Int
                } catch (thrown: Throwable) {
                    throw CallSiteLinkage.pass(thrown)
                }
            }

            @JvmStatic
            private fun linkedException61(p0: Any?, p1: Long, p2: Long): IllegalStateException {
                val linked = CallSiteLinkage.cells[61] ?: try {
                    CallSiteLinkage.keep(61, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "K", exceptionSiteType()), null)
                } catch (error: LinkageError) {
                    CallSiteLinkage.keep(61, null, error)
                }
                try {
                    return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as IllegalStateException
                } catch (thrown: Throwable) {
                    throw CallSiteLinkage.pass(thrown)
                }
            }

            @JvmStatic
            private fun linkedException62(p0: Any?, p1: Long, p2: Long): IllegalStateException {
                val linked = CallSiteLinkage.cells[62] ?: try {
                    CallSiteLinkage.keep(62, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "K", exceptionSiteType()), null)
                } catch (error: LinkageError) {
                    CallSiteLinkage.keep(62, null, error)
                }
                try {
                    return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as IllegalStateException
                } catch (thrown: Throwable) {
                    throw CallSiteLinkage.pass(thrown)
                }
            }

            @JvmStatic
            private fun linkedInt63(p0: Long, p1: Long): Int {
                val linked = CallSiteLinkage.cells[63] ?: try {
                    CallSiteLinkage.keep(63, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "K", intSiteType()), null)
                } catch (error: LinkageError) {
                    CallSiteLinkage.keep(63, null, error)
                }
                try {
                    return (linked.get() as CallSite).target.invokeExact(p0, p1) as Int
                } catch (thrown: Throwable) {
                    throw CallSiteLinkage.pass(thrown)
                }
            }
        }
    }
}

// Caches each call site linked above (or the linkage error) in its own cell; the bootstrap it links through is
// not written here (see BootstrapHost).
private class CallSiteLinkage {
    companion object {
        /**
         * A fixed table of 10000 slots. Each slot stays null until keep stores an AtomicReference
         * in it, and the slot index is the id each caller passes.
         */
        val cells = arrayOfNulls<AtomicReference<Any?>>(10000)

        /**
         * Stores the value, or the error when the value is null, in a new AtomicReference,
         * replacing whatever the slot held. Two callers racing on an empty slot can each store
         * one; the later write is the one kept.
         */
        fun keep(id: Int, value: Any?, error: Throwable?): AtomicReference<Any?> = AtomicReference(value ?: error).also { cells[id] = it }

        /** A LinkageError stored in place of a call site is thrown here. */
        fun pass(thrown: Throwable): Throwable = thrown

        /**
         * LinkageErrors pass through unchanged. Any other Throwable, such as a
         * ReflectiveOperationException from findStatic, is wrapped in ExceptionInInitializerError.
         */
        fun failure(error: Throwable): Throwable = if (error is LinkageError) error else ExceptionInInitializerError(error)

        fun site(target: MethodHandle, lookup: MethodHandles.Lookup, name: String, type: MethodType): CallSite =
            ConstantCallSite(target.invokeWithArguments(lookup, name, type) as MethodHandle)
    }
}

/**
 * Linkage and CallSiteLinkage name the same class, so both companions share one cells array: slots
 * 0 to 8 on the outer side, and 56 to 63 on the listener side.
 */
private typealias Linkage = CallSiteLinkage
