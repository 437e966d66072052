/*
 * Tracks which run configuration is selected in a project, learns its OS and runtime from a cache
 * service, and from that picks the list of profiling configurations and the active one that a
 * profiling launch should use. Run-manager callbacks write the current settings on the protocol
 * scheduler. Reactive handlers then refresh the OS/runtime property, and that property refreshes
 * the configuration list and active id read from the solution host model. The composed selected
 * view joins the list and the id. Call-site helpers link lazily through a shared compare-and-set
 * cell array, where the first linked site or linkage error stored for an index is kept for good.
 */
package com.jetbrains.dotProfiler.configurations

import com.intellij.execution.RunManager
import com.intellij.execution.RunManagerListener
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.components.serviceOrNull
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.lifetime
import com.jetbrains.dotProfiler.createDotProfilerData
import com.jetbrains.dotProfiler.getActiveConfiguration
import com.jetbrains.dotProfiler.getAllConfigurations
import com.jetbrains.dotProfiler.notSupported
import com.jetbrains.dotProfiler.runProfiling
import com.jetbrains.dotProfiler.setActiveProfileConfigurationForCurrentRuntime
import com.jetbrains.dotTrace.BootstrapHost
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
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
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray
import javax.swing.SwingUtilities

/**
 * Project-level service whose subscriptions in init end with the service lifetime.
 * startListeningToConfigurations adds a second set of subscriptions, bound to the lifetime the
 * protocol listener passes in.
 */
@Service(Service.Level.PROJECT)
class ProfilingConfigurationsManager(private val project: Project) : LifetimedService() {
    companion object {
        /**
         * Creates the service on first request; MyRunManagerListener uses tryGetInstance instead,
         * which may yield null, and then skips its update.
         */
        fun getInstance(project: Project): ProfilingConfigurationsManager = project.service()

        private fun tryGetInstance(project: Project): ProfilingConfigurationsManager? = project.serviceOrNull()

    private lateinit var encodedStrings: Array<String>
    private lateinit var decodedStrings: Array<String>

    /**
     * Links cell 9 lazily: the first call builds a call site of type3 through the BootstrapHost
     * handle and stores it, or stores the LinkageError it raised, and every later call reuses that
     * stored record. The other callCell methods repeat this with their own cell index and with
     * type1 or type3.
     */
    private fun callCell9(target: Any, value: Long, level: Long): IllegalStateException {
      // A non-null cell means linking already happened, successfully or not, on this thread or
      // another.
      var site = CallSiteLinkage.cells.get(9)
      if (site == null) {
        try {
          // keep installs this record only if the cell is still empty, so when two threads race,
          // both end up using whichever record landed first.
          site = CallSiteLinkage.keep(9, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", type3()), null)
        } catch (e: LinkageError) {
          // The linkage failure is stored rather than rethrown here; get() below throws it now and
          // on every later call for this cell.
          site = CallSiteLinkage.keep(9, null, e)
        }
      }
      try {
        // invokeExact needs the arguments and the cast result to match type3 exactly, (Object,
        // long, long) returning IllegalStateException, which site() already checked against the
        // target's type.
        return (site!!.get() as CallSite).target.invokeExact(target, value, level) as IllegalStateException
      } catch (t: Throwable) {
        // pass rethrows the throwable unchanged, so a stored LinkageError, or whatever the target
        // throws, reaches the caller as is.
        throw CallSiteLinkage.pass(t)
      }
    }

    private fun callCell10(target: Any, value: Long, level: Long): IllegalStateException {
      var site = CallSiteLinkage.cells.get(10)
      if (site == null) {
        try {
          site = CallSiteLinkage.keep(10, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", type3()), null)
        } catch (e: LinkageError) {
          site = CallSiteLinkage.keep(10, null, e)
        }
      }
      try {
        return (site!!.get() as CallSite).target.invokeExact(target, value, level) as IllegalStateException
      } catch (t: Throwable) {
        throw CallSiteLinkage.pass(t)
      }
    }

    /**
     * Same lazy linking as callCell9, but for cell 11 with type1, (long, long) returning an int
     * array, so no receiver argument is passed.
     */
    private fun callCell11(value: Long, level: Long): IntArray {
      var site = CallSiteLinkage.cells.get(11)
      if (site == null) {
        try {
          site = CallSiteLinkage.keep(11, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", type1()), null)
        } catch (e: LinkageError) {
          site = CallSiteLinkage.keep(11, null, e)
        }
      }
      try {
        return (site!!.get() as CallSite).target.invokeExact(value, level) as IntArray
      } catch (t: Throwable) {
        throw CallSiteLinkage.pass(t)
      }
    }

    private fun callCell12(target: Any, value: Long, level: Long): IllegalStateException {
      var site = CallSiteLinkage.cells.get(12)
      if (site == null) {
        try {
          site = CallSiteLinkage.keep(12, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", type3()), null)
        } catch (e: LinkageError) {
          site = CallSiteLinkage.keep(12, null, e)
        }
      }
      try {
        return (site!!.get() as CallSite).target.invokeExact(target, value, level) as IllegalStateException
      } catch (t: Throwable) {
        throw CallSiteLinkage.pass(t)
      }
    }

    private fun callCell13(target: Any, value: Long, level: Long): IllegalStateException {
      var site = CallSiteLinkage.cells.get(13)
      if (site == null) {
        try {
          site = CallSiteLinkage.keep(13, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", type3()), null)
        } catch (e: LinkageError) {
          site = CallSiteLinkage.keep(13, null, e)
        }
      }
      try {
        return (site!!.get() as CallSite).target.invokeExact(target, value, level) as IllegalStateException
      } catch (t: Throwable) {
        throw CallSiteLinkage.pass(t)
      }
    }

    private fun callCell14(target: Any, value: Long, level: Long): IllegalStateException {
      var site = CallSiteLinkage.cells.get(14)
      if (site == null) {
        try {
          site = CallSiteLinkage.keep(14, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", type3()), null)
        } catch (e: LinkageError) {
          site = CallSiteLinkage.keep(14, null, e)
        }
      }
      try {
        return (site!!.get() as CallSite).target.invokeExact(target, value, level) as IllegalStateException
      } catch (t: Throwable) {
        throw CallSiteLinkage.pass(t)
      }
    }

    private fun callCell15(value: Long, level: Long): IntArray {
      var site = CallSiteLinkage.cells.get(15)
      if (site == null) {
        try {
          site = CallSiteLinkage.keep(15, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", type1()), null)
        } catch (e: LinkageError) {
          site = CallSiteLinkage.keep(15, null, e)
        }
      }
      try {
        return (site!!.get() as CallSite).target.invokeExact(value, level) as IntArray
      } catch (t: Throwable) {
        throw CallSiteLinkage.pass(t)
      }
    }

    private fun callCell16(target: Any, value: Long, level: Long): IllegalStateException {
      var site = CallSiteLinkage.cells.get(16)
      if (site == null) {
        try {
          site = CallSiteLinkage.keep(16, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", type3()), null)
        } catch (e: LinkageError) {
          site = CallSiteLinkage.keep(16, null, e)
        }
      }
      try {
        return (site!!.get() as CallSite).target.invokeExact(target, value, level) as IllegalStateException
      } catch (t: Throwable) {
        throw CallSiteLinkage.pass(t)
      }
    }

    private fun callCell17(target: Any, value: Long, level: Long): IllegalStateException {
      var site = CallSiteLinkage.cells.get(17)
      if (site == null) {
        try {
          site = CallSiteLinkage.keep(17, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", type3()), null)
        } catch (e: LinkageError) {
          site = CallSiteLinkage.keep(17, null, e)
        }
      }
      try {
        return (site!!.get() as CallSite).target.invokeExact(target, value, level) as IllegalStateException
      } catch (t: Throwable) {
        throw CallSiteLinkage.pass(t)
      }
    }

    private fun callCell18(value: Long, level: Long): IntArray {
      var site = CallSiteLinkage.cells.get(18)
      if (site == null) {
        try {
          site = CallSiteLinkage.keep(18, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", type1()), null)
        } catch (e: LinkageError) {
          site = CallSiteLinkage.keep(18, null, e)
        }
      }
      try {
        return (site!!.get() as CallSite).target.invokeExact(value, level) as IntArray
      } catch (t: Throwable) {
        throw CallSiteLinkage.pass(t)
      }
    }

    private fun callCell19(target: Any, value: Long, level: Long): IllegalStateException {
      var site = CallSiteLinkage.cells.get(19)
      if (site == null) {
        try {
          site = CallSiteLinkage.keep(19, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", type3()), null)
        } catch (e: LinkageError) {
          site = CallSiteLinkage.keep(19, null, e)
        }
      }
      try {
        return (site!!.get() as CallSite).target.invokeExact(target, value, level) as IllegalStateException
      } catch (t: Throwable) {
        throw CallSiteLinkage.pass(t)
      }
    }

    private fun callCell20(target: Any, value: Long, level: Long): IllegalStateException {
      var site = CallSiteLinkage.cells.get(20)
      if (site == null) {
        try {
          site = CallSiteLinkage.keep(20, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", type3()), null)
        } catch (e: LinkageError) {
          site = CallSiteLinkage.keep(20, null, e)
        }
      }
      try {
        return (site!!.get() as CallSite).target.invokeExact(target, value, level) as IllegalStateException
      } catch (t: Throwable) {
        throw CallSiteLinkage.pass(t)
      }
    }

    private fun callCell21(target: Any, value: Long, level: Long): IllegalStateException {
      var site = CallSiteLinkage.cells.get(21)
      if (site == null) {
        try {
          site = CallSiteLinkage.keep(21, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", type3()), null)
        } catch (e: LinkageError) {
          site = CallSiteLinkage.keep(21, null, e)
        }
      }
      try {
        return (site!!.get() as CallSite).target.invokeExact(target, value, level) as IllegalStateException
      } catch (t: Throwable) {
        throw CallSiteLinkage.pass(t)
      }
    }

    private fun callCell22(target: Any, value: Long, level: Long): IllegalStateException {
      var site = CallSiteLinkage.cells.get(22)
      if (site == null) {
        try {
          site = CallSiteLinkage.keep(22, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", type3()), null)
        } catch (e: LinkageError) {
          site = CallSiteLinkage.keep(22, null, e)
        }
      }
      try {
        return (site!!.get() as CallSite).target.invokeExact(target, value, level) as IllegalStateException
      } catch (t: Throwable) {
        throw CallSiteLinkage.pass(t)
      }
    }

    private fun callCell23(target: Any, value: Long, level: Long): IllegalStateException {
      var site = CallSiteLinkage.cells.get(23)
      if (site == null) {
        try {
          site = CallSiteLinkage.keep(23, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", type3()), null)
        } catch (e: LinkageError) {
          site = CallSiteLinkage.keep(23, null, e)
        }
      }
      try {
        return (site!!.get() as CallSite).target.invokeExact(target, value, level) as IllegalStateException
      } catch (t: Throwable) {
        throw CallSiteLinkage.pass(t)
      }
    }

    private fun callCell24(value: Long, level: Long): IntArray {
      var site = CallSiteLinkage.cells.get(24)
      if (site == null) {
        try {
          site = CallSiteLinkage.keep(24, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", type1()), null)
        } catch (e: LinkageError) {
          site = CallSiteLinkage.keep(24, null, e)
        }
      }
      try {
        return (site!!.get() as CallSite).target.invokeExact(value, level) as IntArray
      } catch (t: Throwable) {
        throw CallSiteLinkage.pass(t)
      }
    }

    private fun callCell25(target: Any, value: Long, level: Long): IllegalStateException {
      var site = CallSiteLinkage.cells.get(25)
      if (site == null) {
        try {
          site = CallSiteLinkage.keep(25, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", type3()), null)
        } catch (e: LinkageError) {
          site = CallSiteLinkage.keep(25, null, e)
        }
      }
      try {
        return (site!!.get() as CallSite).target.invokeExact(target, value, level) as IllegalStateException
      } catch (t: Throwable) {
        throw CallSiteLinkage.pass(t)
      }
    }

    private fun callCell26(target: Any, value: Long, level: Long): IllegalStateException {
      var site = CallSiteLinkage.cells.get(26)
      if (site == null) {
        try {
          site = CallSiteLinkage.keep(26, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", type3()), null)
        } catch (e: LinkageError) {
          site = CallSiteLinkage.keep(26, null, e)
        }
      }
      try {
        return (site!!.get() as CallSite).target.invokeExact(target, value, level) as IllegalStateException
      } catch (t: Throwable) {
        throw CallSiteLinkage.pass(t)
      }
    }

    private fun callCell27(target: Any, value: Long, level: Long): IllegalStateException {
      var site = CallSiteLinkage.cells.get(27)
      if (site == null) {
        try {
          site = CallSiteLinkage.keep(27, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", type3()), null)
        } catch (e: LinkageError) {
          site = CallSiteLinkage.keep(27, null, e)
        }
      }
      try {
        return (site!!.get() as CallSite).target.invokeExact(target, value, level) as IllegalStateException
      } catch (t: Throwable) {
        throw CallSiteLinkage.pass(t)
      }
    }

    private fun callCell28(target: Any, value: Long, level: Long): IllegalStateException {
      var site = CallSiteLinkage.cells.get(28)
      if (site == null) {
        try {
          site = CallSiteLinkage.keep(28, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", type3()), null)
        } catch (e: LinkageError) {
          site = CallSiteLinkage.keep(28, null, e)
        }
      }
      try {
        return (site!!.get() as CallSite).target.invokeExact(target, value, level) as IllegalStateException
      } catch (t: Throwable) {
        throw CallSiteLinkage.pass(t)
      }
    }

    private fun callCell29(value: Long, level: Long): IntArray {
      var site = CallSiteLinkage.cells.get(29)
      if (site == null) {
        try {
          site = CallSiteLinkage.keep(29, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", type1()), null)
        } catch (e: LinkageError) {
          site = CallSiteLinkage.keep(29, null, e)
        }
      }
      try {
        return (site!!.get() as CallSite).target.invokeExact(value, level) as IntArray
      } catch (t: Throwable) {
        throw CallSiteLinkage.pass(t)
      }
    }

    private fun callCell30(target: Any, value: Long, level: Long): IllegalStateException {
      var site = CallSiteLinkage.cells.get(30)
      if (site == null) {
        try {
          site = CallSiteLinkage.keep(30, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", type3()), null)
        } catch (e: LinkageError) {
          site = CallSiteLinkage.keep(30, null, e)
        }
      }
      try {
        return (site!!.get() as CallSite).target.invokeExact(target, value, level) as IllegalStateException
      } catch (t: Throwable) {
        throw CallSiteLinkage.pass(t)
      }
    }

    private fun callCell31(target: Any, value: Long, level: Long): IllegalStateException {
      var site = CallSiteLinkage.cells.get(31)
      if (site == null) {
        try {
          site = CallSiteLinkage.keep(31, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", type3()), null)
        } catch (e: LinkageError) {
          site = CallSiteLinkage.keep(31, null, e)
        }
      }
      try {
        return (site!!.get() as CallSite).target.invokeExact(target, value, level) as IllegalStateException
      } catch (t: Throwable) {
        throw CallSiteLinkage.pass(t)
      }
    }

    private fun callCell32(target: Any, value: Long, level: Long): IllegalStateException {
      var site = CallSiteLinkage.cells.get(32)
      if (site == null) {
        try {
          site = CallSiteLinkage.keep(32, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", type3()), null)
        } catch (e: LinkageError) {
          site = CallSiteLinkage.keep(32, null, e)
        }
      }
      try {
        return (site!!.get() as CallSite).target.invokeExact(target, value, level) as IllegalStateException
      } catch (t: Throwable) {
        throw CallSiteLinkage.pass(t)
      }
    }

    private fun callCell33(target: Any, value: Long, level: Long): IllegalStateException {
      var site = CallSiteLinkage.cells.get(33)
      if (site == null) {
        try {
          site = CallSiteLinkage.keep(33, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", type3()), null)
        } catch (e: LinkageError) {
          site = CallSiteLinkage.keep(33, null, e)
        }
      }
      try {
        return (site!!.get() as CallSite).target.invokeExact(target, value, level) as IllegalStateException
      } catch (t: Throwable) {
        throw CallSiteLinkage.pass(t)
      }
    }

    private fun callCell34(target: Any, value: Long, level: Long): IllegalStateException {
      var site = CallSiteLinkage.cells.get(34)
      if (site == null) {
        try {
          site = CallSiteLinkage.keep(34, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", type3()), null)
        } catch (e: LinkageError) {
          site = CallSiteLinkage.keep(34, null, e)
        }
      }
      try {
        return (site!!.get() as CallSite).target.invokeExact(target, value, level) as IllegalStateException
      } catch (t: Throwable) {
        throw CallSiteLinkage.pass(t)
      }
    }

    private fun callCell35(target: Any, value: Long, level: Long): IllegalStateException {
      var site = CallSiteLinkage.cells.get(35)
      if (site == null) {
        try {
          site = CallSiteLinkage.keep(35, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", type3()), null)
        } catch (e: LinkageError) {
          site = CallSiteLinkage.keep(35, null, e)
        }
      }
      try {
        return (site!!.get() as CallSite).target.invokeExact(target, value, level) as IllegalStateException
      } catch (t: Throwable) {
        throw CallSiteLinkage.pass(t)
      }
    }

    // The call sites above are linked through the encoded bootstrap, which is not written here (see BootstrapHost).
    private fun handle(): MethodHandle = MethodHandles.lookup().findStatic(BootstrapHost::class.java, "a", MethodType.methodType(
        CallSite::class.java, MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java))
    /**
     * Type used by the cells that return int arrays: two primitive longs in, IntArray out;
     * Long.TYPE is the primitive long class, not the boxed java.lang.Long.
     */
    private fun type1(): MethodType = MethodType.methodType(IntArray::class.java, java.lang.Long.TYPE, java.lang.Long.TYPE)
    /**
     * Type used by the cells that return IllegalStateException; the first parameter is Object, so
     * any receiver fits it.
     */
    private fun type3(): MethodType = MethodType.methodType(IllegalStateException::class.java, Any::class.java, java.lang.Long.TYPE, java.lang.Long.TYPE)
    }

    /**
     * OS and runtime of the current run configuration; null means none is known, and every change
     * refreshes the configuration list and the active id through the handler in init.
     */
    val runConfigurationOsAndRuntime: IProperty<OsAndRuntime?> = Property(null)
    /**
     * Settings last reported by the run manager listener, written from the protocol scheduler.
     */
    private val currentRunConfiguration: Property<RunnerAndConfigurationSettings?> = Property(null)
    /**
     * All configurations the host offers for the current OS/runtime, or null while that is
     * unknown.
     */
    private val activeRuntimeConfigurationsNullable = Property<List<ConfigurationView>?>(null)
    /**
     * Id of the host's active configuration for the current OS/runtime, or null while that is
     * unknown.
     */
    private val activeOsAndRuntimeProfileConfiguration = Property<ConfigurationId?>(null)
    /**
     * Recomputed whenever either source changes. It is null when the list is null or no view has
     * the active id, and with duplicates the last match wins: views [A:1, B:2, C:1] with id 1
     * yield C.
     */
    val selectedConfigurationView: IPropertyView<ConfigurationView?> = compose(activeRuntimeConfigurationsNullable,
            activeOsAndRuntimeProfileConfiguration) { configurations,
                                                      profileConfigurationId ->
        configurations?.findLast { it.configurationId == profileConfigurationId }
    }

    init {
        // Both handlers below read from this cache, so it is fetched once and captured.
        val runConfigToOsAndRuntime = RunConfigurationToOsAndRuntimeCacheService.getInstance(
                project)

        // A cache update matters only when its key is the configuration object of the current
        // settings; its new value, possibly null, then replaces the OS/runtime.
        runConfigToOsAndRuntime.updates.advise(serviceLifetime) { event ->
            if (event.key == currentRunConfiguration.value?.configuration) {
                runConfigurationOsAndRuntime.value = event.newValueOpt
            }
        }

        // On a selection change, the OS/runtime is looked up by the settings' uniqueID; with null
        // settings the lookup key is null too.
        currentRunConfiguration.advise(serviceLifetime) { runnerAndConfigurationSettings ->
            runConfigurationOsAndRuntime.value = runConfigToOsAndRuntime[runnerAndConfigurationSettings?.uniqueID]
        }

        // The lists and the active configuration follow the OS/runtime and the host's maps
        val host = project.solution.dotProfilingConfigurationsHost
        // The list is refreshed before the active id, so both end up set for the new OS/runtime;
        // each write recomputes selectedConfigurationView.
        runConfigurationOsAndRuntime.advise(serviceLifetime) {
            updateConfigurationsNullable(host)
            updateActiveRuntimeProfileConfiguration(host)
        }
        // A change in one of the host's maps refreshes only the property that map feeds, using the
        // OS/runtime already held.
        host.configurations.change.advise(serviceLifetime) { updateConfigurationsNullable(host) }
        host.activeConfigurations.change.advise(serviceLifetime) { updateActiveRuntimeProfileConfiguration(host) }
    }

    /**
     * Starts profiling of the run configuration selected in the RunManager, using the
     * configuration view currently selected here.
     */
    fun runProfiling(dataContext: DataContext, profilingType: ExecutorType?) {
        // No selected run configuration, or no executor type, ends the call silently.
        val settings = RunManager.getInstance(project).selectedConfiguration ?: return
        val type = profilingType ?: return
        // A missing selected view throws an IllegalStateException instead; this happens when the
        // OS/runtime is unknown or no view has the active id.
        val configurationView = selectedConfigurationView.value ?: error("")
        // The RunManager's selected settings are read afresh here rather than taken from
        // currentRunConfiguration.
        settings.runProfiling(dataContext, type, settings.createDotProfilerData(project, configurationView))
    }

    // Without a known OS and runtime there is no active profiling configuration
    private fun updateActiveRuntimeProfileConfiguration(host: DotProfilingConfigurationsHost) {
        val osAndRuntime = runConfigurationOsAndRuntime.value
        if (osAndRuntime == null) {
            activeOsAndRuntimeProfileConfiguration.value = null
            return
        }
        // The host decides which id is active for this OS/runtime. If that id is absent from the
        // list, selectedConfigurationView becomes null.
        activeOsAndRuntimeProfileConfiguration.value = host.getActiveConfiguration(osAndRuntime)
    }

    /**
     * Mirrors updateActiveRuntimeProfileConfiguration for the list: a null OS/runtime clears it,
     * otherwise the host returns the configurations for that OS/runtime.
     */
    private fun updateConfigurationsNullable(host: DotProfilingConfigurationsHost) {
        val osAndRuntime = runConfigurationOsAndRuntime.value
        if (osAndRuntime == null) {
            activeRuntimeConfigurationsNullable.value = null
            return
        }
        activeRuntimeConfigurationsNullable.value = host.getAllConfigurations(osAndRuntime)
    }

    /**
     * Handler for cache updates, registered by startListeningToConfigurations. It maps a change
     * for the current configuration onto runConfigurationOsAndRuntime, falling back to
     * notSupported instead of null.
     */
    private fun onRunConfigurationsChanged(event: IViewableMap.Event<*, *>) {
        // sites gates the later reads: when decodeSiteKeys returns null, the selected settings and
        // the new value are both treated as absent.
        val sites = decodeSiteKeys(3035888837427112973,59626975603324);
        val key: Any?
        val selectedSettings: RunnerAndConfigurationSettings?
        try {
            key = event.key
            selectedSettings = if (sites != null) currentRunConfiguration.value else null
        } catch (e: IllegalStateException) {
            try {
                // Each wrapFailure call returns the same exception, so these nested try blocks end
                // up rethrowing the original IllegalStateException unchanged.
                throw wrapFailure18(e, 3029532820448967239,59626975603324);
            } catch (e1: IllegalStateException) {
                throw wrapFailure19(e1, 3029532820448967239,59626975603324);
            }
        }
        val selectedConfiguration = try {
            selectedSettings?.configuration
        } catch (e: IllegalStateException) {
            throw wrapFailure19(e, 3029532820448967239,59626975603324);
        }
        // only changes of the currently selected run configuration are relevant
        try {
            // Keys are compared by equality against the current configuration; with no current
            // configuration, only a null key gets past this check.
            if (key != selectedConfiguration) return
        } catch (e: IllegalStateException) {
            try {
                throw wrapFailure20(e, 3029532820448967239,59626975603324);
            } catch (e1: IllegalStateException) {
                try {
                    throw wrapFailure21(e1, 3029532820448967239,59626975603324);
                } catch (e2: IllegalStateException) {
                    throw wrapFailure22(e2, 3029532820448967239,59626975603324);
                }
            }
        }
        val newValue = try {
            // newValueOpt is cast to OsAndRuntime?, and a null new value ends up as notSupported
            // below.
            if (sites != null) event.newValueOpt as OsAndRuntime? else null
        } catch (e: IllegalStateException) {
            try {
                throw wrapFailure21(e, 3029532820448967239,59626975603324);
            } catch (e1: IllegalStateException) {
                throw wrapFailure22(e1, 3029532820448967239,59626975603324);
            }
        }
        // Unlike the init handler, this writes notSupported rather than null, so the list and
        // active id are looked up for that value instead of being cleared.
        runConfigurationOsAndRuntime.set(newValue ?: OsAndRuntime.notSupported);
    }
    /**
     * Returns its argument unchanged.
     */
    private fun passException(e: IllegalStateException) = e;

    /**
     * Handler for selection changes, registered by startListeningToConfigurations. It resolves the
     * OS/runtime for the new settings from the cache, keyed by the configuration object rather
     * than by uniqueID.
     */
    private fun onRunConfigurationSelected(runConfigToOsAndRuntime: RunConfigurationToOsAndRuntimeCacheService, settings: RunnerAndConfigurationSettings?) {
        // As in onRunConfigurationsChanged, a null sites value makes the settings count as absent.
        val sites = decodeSiteKeys23(-5684751088873490633,43886512156998);
        val configuration = try {
            if (sites != null) settings?.configuration else null
        } catch (e: IllegalStateException) {
            throw wrapFailure27(e, -5678755608896216707,43886512156998);
        }
        // No settings, or settings read as absent, lead to notSupported, never to null.
        if (configuration == null) {
            runConfigurationOsAndRuntime.set(OsAndRuntime.notSupported);
            return
        }

        val osAndRuntime = try {
            // A null sites value returns here and leaves the current OS/runtime untouched.
            if (sites == null) return
            runConfigToOsAndRuntime.get(configuration)
        } catch (e: IllegalStateException) {
            try {
                throw wrapFailure25(e, -5678755608896216707,43886512156998);
            } catch (e1: IllegalStateException) {
                throw wrapFailure26(e1, -5678755608896216707,43886512156998);
            }
        }
        // A configuration the cache has no entry for also becomes notSupported.
        runConfigurationOsAndRuntime.set(osAndRuntime ?: OsAndRuntime.notSupported);
    }

    /**
     * Chooses which view to show for a requested configuration id. When the chosen id differs from
     * the request, it asks the host, on the Swing thread, to make the requested id active for the
     * current runtime.
     */
    private fun findSelectedView(list: List<ConfigurationView>?, configurationId: ConfigurationId?): ConfigurationView? {
        val sites = decodeSiteKeys28(-2997482414559768502,104775651087931);

        // No requested id, or a null or empty list, means there are no views, so the result is
        // null.
        val views = if (configurationId == null)
            null
        else try {
            list?.takeUnless { it.isEmpty() }
        } catch (e: IllegalStateException) {
            throw wrapFailure30(e, -3004893275565160960,104775651087931);
        }
        // prefer the requested configuration, then the first available one, then the first one at all
        val selectedView = if (views == null)
            null
        else views.firstOrNull() { it.id == configurationId } ?: views.firstOrNull(){ it.isAvailable} ?: try {
            // Last fallback, used when no view has the id and none is available; it is taken only
            // when sites is non-null, otherwise the result is null.
            if (sites != null) views.first() else null
        } catch (e: IllegalStateException) {
            throw wrapFailure32(e, -3004893275565160960,104775651087931);
        }
        val selectedId = try {
            // The chosen id is read only when sites is non-null; otherwise selectedId stays null.
            if (sites != null) selectedView?.id else null
        } catch (e: IllegalStateException) {
            throw wrapFailure34(e, -3004893275565160960,104775651087931);
        }
        try {
            // With sites non-null, request 5 on the list [3 available, 5] picks view 5 and makes
            // no host call; request 7 on the same list picks view 3 and schedules the host update.
            if (selectedId != configurationId) {
                // The host update runs later on the Swing event thread and passes the requested
                // id, not the chosen one.
                SwingUtilities.invokeLater{
                    val configurationsHost = project.solution.dotProfilingConfigurationsHost
                    configurationsHost.setActiveProfileConfigurationForCurrentRuntime(project, configurationId)
                }
            }
            return selectedView
        } catch (e: IllegalStateException) {
            throw wrapFailure35(e, -3004893275565160960,104775651087931);
        }
    }

    /**
     * Listens to the selected run configuration and to the cache of its OS and runtime for as long as the host's
     * model lives.
     */
    fun startListeningToConfigurations(lifetime: Lifetime) {
        // The same cache service the init block uses; these handlers run in addition to the init
        // ones rather than replacing them.
        val runConfigToOsAndRuntime = RunConfigurationToOsAndRuntimeCacheService.getInstance(project)
        // Every cache update is routed through onRunConfigurationsChanged until the given lifetime
        // ends.
        runConfigToOsAndRuntime.updates.advise(lifetime) { onRunConfigurationsChanged(it) }
        // Each new selection goes through onRunConfigurationSelected until the given lifetime
        // ends.
        currentRunConfiguration.advise(lifetime) { onRunConfigurationSelected(runConfigToOsAndRuntime, it) }
    }

    // The handlers' call sites and their failure wrappers go through the encoded bootstrap, which is not written
    // here (see BootstrapHost): no site keys are decoded, and a failure passes on as it is.
    private fun decodeSiteKeys(first: Long, second: Long): Any? = null
    private fun decodeSiteKeys23(first: Long, second: Long): Any? = null
    private fun decodeSiteKeys28(first: Long, second: Long): Any? = null
    /**
     * Hands back the same exception, so each wrapFailureN rethrows what it was given; their two
     * Long arguments are not read.
     */
    private fun wrapFailure(e: IllegalStateException): Throwable = e
    private fun wrapFailure18(e: IllegalStateException, first: Long, second: Long) = wrapFailure(e)
    private fun wrapFailure19(e: IllegalStateException, first: Long, second: Long) = wrapFailure(e)
    private fun wrapFailure20(e: IllegalStateException, first: Long, second: Long) = wrapFailure(e)
    private fun wrapFailure21(e: IllegalStateException, first: Long, second: Long) = wrapFailure(e)
    private fun wrapFailure22(e: IllegalStateException, first: Long, second: Long) = wrapFailure(e)
    private fun wrapFailure25(e: IllegalStateException, first: Long, second: Long) = wrapFailure(e)
    private fun wrapFailure26(e: IllegalStateException, first: Long, second: Long) = wrapFailure(e)
    private fun wrapFailure27(e: IllegalStateException, first: Long, second: Long) = wrapFailure(e)
    private fun wrapFailure30(e: IllegalStateException, first: Long, second: Long) = wrapFailure(e)
    private fun wrapFailure32(e: IllegalStateException, first: Long, second: Long) = wrapFailure(e)
    private fun wrapFailure34(e: IllegalStateException, first: Long, second: Long) = wrapFailure(e)
    private fun wrapFailure35(e: IllegalStateException, first: Long, second: Long) = wrapFailure(e)

  /**
   * Exposes the mutable property itself, so callers can both observe and set the current settings.
   */
  fun getProfilingConfigurationSettings(): Property<RunnerAndConfigurationSettings?> {
    return currentRunConfiguration
  }

  /**
   * Registered for the solution's profiling configurations host model; each time that model is
   * created, it starts the manager's listeners.
   */
  class ProtocolListener : SolutionExtListener<DotProfilingConfigurationsHost> {

    override fun extensionCreated(lifetime: Lifetime, project: Project, model: DotProfilingConfigurationsHost) {
      // The lifetime passed in ends with the model, and it ends these subscriptions too.
      ProfilingConfigurationsManager.getInstance(project).startListeningToConfigurations(lifetime)
    }

    companion object {
      private lateinit var encodedStrings: Array<String>
      private lateinit var decodedStrings: Array<String>

      // Builds the string table: each length-prefixed part of the two blobs is
      // XOR-ed with a fixed key and a 7-entry table.
      init {
        // Five slots, filled in order through count as parts are decoded.
        val strings = arrayOfNulls<String>(5)
        var count = 0
        var blob = ""
        var blobLength = "".length
        // Length of the first part; each later length comes from the character just before its
        // part.
        var partLength = 8
        var index = -1
        // Each outer pass decodes one part; phase -1 marks the first blob and phase 0 the second.
        outer@ while (true) {
          // The key is reset for every part, so parts decode independently of each other.
          var key = 53
          index++
          var part = blob.substring(index, index + partLength)
          var phase = -1
          while (true) {
            val chars = part.toCharArray()
            var j = 0
            do {
              // Each char is XOR-ed with the key and with a mask chosen by its position mod 7, so
              // the mask repeats every seven chars.
              chars[j] = (chars[j].code xor (key xor when (j % 7) {
                0 -> 35
                1 -> 16
                2 -> 52
                3 -> 1
                4 -> 63
                5 -> 90
                else -> 97
              })).toChar()
              j++
            } while (j < chars.size)
            // intern() makes equal decoded strings share one instance.
            val decoded = String(chars).intern()
            // Second blob: store the part and move on; once its end is reached, the table is
            // published and the loop stops.
            if (phase == 0) {
              strings[count++] = decoded
              index += partLength
              // index now points at the length char of the next part, and that part's substring
              // starts one past it.
              if (index < blobLength) {
                partLength = blob[index].code
              } else {
                // The unchecked cast publishes the filled array; decodedStrings gets an empty
                // array of the same size.
                encodedStrings = strings as Array<String>
                decodedStrings = arrayOfNulls<String>(5) as Array<String>
                break@outer
              }
            } else {
              // First blob: store the part, then continue with its next part while any remain.
              strings[count++] = decoded
              index += partLength
              if (index < blobLength) {
                partLength = blob[index].code
                continue@outer
              }
              // When the first blob runs out, the loop switches to the second blob, whose first
              // part has length 2.
              blob = ""
              blobLength = "".length
              partLength = 2
              index = -1
            }
            key = 53
            index++
            part = blob.substring(index, index + partLength)
            phase = 0
          }
        }
      }
    }
  }


  /**
   * Forwards run manager events into the manager's currentRunConfiguration and ignores the default
   * project.
   */
  class MyRunManagerListener(val project: Project) : RunManagerListener {
    override fun runConfigurationSelected(settings: RunnerAndConfigurationSettings?) {
      if (project.isDefault) return
      // Writes happen within the project lifetime on the protocol scheduler, so the property and
      // its handlers update there; if tryGetInstance yields null, nothing is set.
      project.lifetime.launch(project.protocol.scheduler) { tryGetInstance(project)?.currentRunConfiguration?.set(settings) }
    }

    override fun stateLoaded(runManager: RunManager, isFirstLoadState: Boolean) {
      if (project.isDefault) return
      // After the run manager loads its state, its selected configuration, possibly null, becomes
      // current.
      project.lifetime.launch(project.protocol.scheduler) { tryGetInstance(project)?.currentRunConfiguration?.set(runManager.selectedConfiguration) }
    }

    override fun runConfigurationChanged(settings: RunnerAndConfigurationSettings) {
      if (project.isDefault) return
      // Reset to null first so listeners fire even when the same settings object is set again
      project.lifetime.launch(project.protocol.scheduler) {
        // The changed settings are written back as the current value.
        tryGetInstance(project)?.run {
          currentRunConfiguration.set(null)
          currentRunConfiguration.set(settings)
        }
      }
    }

        companion object {
            /**
             * Links cell 64 the same way as the manager's callCell methods, but under a non-empty
             * call-site name; the receiver may be null here.
             */
            private fun stateErrorSite64(p0: Any?, p1: Long, p2: Long): IllegalStateException {
                // A non-null cell holds an earlier link result, successful or not, which is
                // reused.
                var linked = CallSiteLinkage.cells[64]
                if (linked == null) {
                    linked = try {
                        CallSiteLinkage.keep(64, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00e4", callSiteType()),
                            null)
                    } catch (error: LinkageError) {
                        CallSiteLinkage.keep(64, null, error)
                    }
                }
                try {
                    // The arguments must match callSiteType exactly, (Object, long, long)
                    // returning IllegalStateException, or invokeExact fails.
                    return (linked!!.get() as CallSite).target.invokeExact(p0, p1, p2) as IllegalStateException
                } catch (thrown: Throwable) {
                    throw CallSiteLinkage.pass<RuntimeException>(thrown)
                }
            }

            /**
             * Same as stateErrorSite64, but for cell 65; the two share the type yet keep separate
             * cells.
             */
            private fun stateErrorSite65(p0: Any?, p1: Long, p2: Long): IllegalStateException {
                var linked = CallSiteLinkage.cells[65]
                if (linked == null) {
                    linked = try {
                        CallSiteLinkage.keep(65, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00e4", callSiteType()),
                            null)
                    } catch (error: LinkageError) {
                        CallSiteLinkage.keep(65, null, error)
                    }
                }
                try {
                    return (linked!!.get() as CallSite).target.invokeExact(p0, p1, p2) as IllegalStateException
                } catch (thrown: Throwable) {
                    throw CallSiteLinkage.pass<RuntimeException>(thrown)
                }
            }

            // The same encoded bootstrap as the manager's call sites.
            private fun bootstrapHandle(): MethodHandle = handle()
            /**
             * Same shape as type3, so the invokeExact calls above must pass (Any?, Long, Long).
             */
            private fun callSiteType(): MethodType = type3()
        }
    }

    // Call-site linkage helpers: linked call sites are cached in a shared array,
    // and a linkage failure is kept and rethrown on every later use.
    private class CallSiteLinkage(
        val value: Any?,
        val error: LinkageError?
    ) {
        /**
         * Returns the linked value or throws the stored linkage error; the shown callers store one
         * or the other, never both.
         */
        fun get(): Any? {
            if (error != null) {
                throw error
            }
			return value;
        }

        companion object {
            /**
             * 73 slots shared by every linked call site, indices 0 to 72; both the manager cells 9
             * to 35 and the listener cells 64 and 65 fall inside.
             */
            val cells = AtomicReferenceArray<CallSiteLinkage?>(73)

            // Rethrows any throwable unchanged, checked or not.
            /** The same, for callers that name no type. */
            @JvmName("passThrough")
            fun pass(thrown: Throwable): RuntimeException = pass<RuntimeException>(thrown)

            /**
             * T is erased, so the cast checks nothing and the throwable, checked or not, is thrown
             * as is. The RuntimeException return type only lets callers write throw pass(t), since
             * the method never returns. Without JvmName on the overload above, both methods would
             * erase to the same JVM signature.
             */
            fun <T : Throwable> pass(thrown: Throwable): RuntimeException {
                throw (thrown as T)
            }

            /**
             * Turns a reflective failure into a LinkageError. A LinkageError cause is returned as
             * is; otherwise the exception's subtype picks the error, so a NoSuchMethodException
             * becomes a NoSuchMethodError with the same message.
             */
            fun failure(thrown: ReflectiveOperationException): LinkageError {
                if (thrown.cause is LinkageError) {
                    return thrown.cause as LinkageError
                }

                val error = when (thrown) {
                    is IllegalAccessException -> IllegalAccessError(thrown.message)
                    is NoSuchMethodException -> NoSuchMethodError(thrown.message)
                    is NoSuchFieldException -> NoSuchFieldError(thrown.message)
                    else -> IncompatibleClassChangeError(thrown.message)
                }

                // The cause is kept for tracing; when there is no cause, the original exception
                // itself is attached.
                error.initCause(thrown.cause ?: thrown)
                return error
            }

            fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinkage? {
                // Only an empty cell is filled; an existing record, successful or failed, is never
                // replaced.
                cells.compareAndSet(cell, null, CallSiteLinkage(value, error))
                // Returns the record now in the cell, which may be one another thread stored
                // first.
                return cells[cell]
            }

            /**
             * Runs the bootstrap with (lookup, name, type) and checks the result before the
             * callers cache it.
             */
            fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
                try {
                    val made = bootstrap.invokeWithArguments(*arguments)
                    if (made !is CallSite) {
                        throw ClassCastException()
                    }
                    // arguments[2] is the requested MethodType; a target of any other type is
                    // refused, so the later invokeExact cannot fail on the type.
                    if (made.target.type() != arguments[2]) {
                        throw WrongMethodTypeException()
                    }
                    return made
                } catch (error: Error) {
                    // Errors, LinkageError included, pass through, so the callers store them as
                    // the cell's failure.
                    throw error
                } catch (thrown: Throwable) {
                    // Anything else, including the two exceptions thrown just above, is wrapped in
                    // BootstrapMethodError, itself a LinkageError, so the callers' catch keeps it
                    // in the cell.
                    throw BootstrapMethodError(thrown)
                }
            }

            /**
             * Runs a constant bootstrap and returns its result, checked against the class in
             * arguments[2].
             */
            fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
                try {
                    // Accepts only bootstraps taking at least two parameters, the first of them a
                    // Lookup; otherwise the BootstrapMethodError thrown here is rethrown by the
                    // Error branch.
                    if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java
                    ) {
                        throw BootstrapMethodError()
                    }
                    // The identity handle for that class converts the bootstrap's result to it. A
                    // result of another type fails with ClassCastException, which ends up wrapped
                    // as BootstrapMethodError.
                    return MethodHandles.identity(arguments[2] as Class<*>)
                        .invoke(bootstrap.invokeWithArguments(*arguments))
                } catch (error: Error) {
                    throw error
                } catch (thrown: Throwable) {
                    throw BootstrapMethodError(thrown)
                }
            }
        }
    }
}
