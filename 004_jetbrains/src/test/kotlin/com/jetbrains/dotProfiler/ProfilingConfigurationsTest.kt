/*
 * Drives the profiling configurations through a host that opens the sample solution and applies
 * scripted steps, then checks the manager's observable values, the back-end host's properties and
 * the host's output lines. Every test first calls open, which may select a run configuration, pick
 * a profiling configuration or invoke an action. Work that goes through the back-end host is
 * flushed with Host.runQueued before its effects are asserted. Expected output is matched by whole
 * lines, or by the start and end of a line where its middle varies.
 */
package com.jetbrains.dotProfiler

import com.intellij.execution.process.ProcessInfo
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.rd.util.lifetime

import com.intellij.standin.Host
import com.intellij.standin.ProjectImpl
import com.jetbrains.dotCommon.externalAppToolWindow.license.CommonCheckLicense
import com.jetbrains.dotMemory.RiderDotMemoryToolWindowFactory
import com.jetbrains.dotProfiler.actions.runToolbar.RunToolbarDotProfilerSettings
import com.jetbrains.dotProfiler.configurations.LastUsedAttachConfiguration
import com.jetbrains.dotProfiler.configurations.ProfilingConfigurationsManager
import com.jetbrains.rider.model.ConfigurationId
import com.jetbrains.rider.model.ExecutorType
import com.jetbrains.rider.model.OsAndRuntime
import com.jetbrains.rider.model.Runtime
import com.jetbrains.rider.model.dotProfilingConfigurationsHost
import com.jetbrains.rider.projectView.solution
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

class ProfilingConfigurationsTest {
  /**
   * The host is started again on every call, so a test may call open twice, as the widget chooser
   * test does. The steps are performed in the order given.
   */
  private fun open(vararg steps: String): ProjectImpl {
    Host.echo = false
    Host.start(File("."), listOf("004_jetbrains"), javaClass.classLoader)
    return Host.openProject(File("example/SampleSolution")).also { project -> steps.forEach { Host.perform(project, it) } }
  }

  private val ProjectImpl.manager get() = ProfilingConfigurationsManager.getInstance(this)

  @Test
  fun `the selected run configuration's OS and runtime pick the list and the active configuration`() {
    // Selecting the Unity Editor configuration makes Unity the runtime, and sampling is the
    // selected configuration before any change.
    val project = open("select:Unity Editor")
    assertEquals(Runtime.Unity, project.manager.runConfigurationOsAndRuntime.value?.runtime)
    assertEquals("sampling", project.manager.selectedConfigurationView.value?.id?.id)

    // The new choice is read only after Host.runQueued, which flushes the queued work that applies
    // it.
    project.solution.dotProfilingConfigurationsHost.setActiveProfileConfigurationForCurrentRuntime(project, ConfigurationId("tracing"))
    Host.runQueued()
    // tracing is listed for Unity but not available there
    assertEquals("tracing", project.manager.selectedConfigurationView.value?.id?.id)
    assertFalse(project.manager.selectedConfigurationView.value!!.isAvailable)

    Host.perform(project, "select:WebApi: Docker")
    // A Docker configuration cannot be profiled: its OS and runtime is notSupported and no
    // configuration is selected at all.
    assertEquals(OsAndRuntime.notSupported, project.manager.runConfigurationOsAndRuntime.value)
    assertNull(project.manager.selectedConfigurationView.value)
  }

  @Test
  fun `the run toolbar chooser makes the choice active, keeps it for its slot and profiles with it`() {
    // Picking Tracing and then invoking the chooser must select tracing, store it under the slot
    // main and start a run with the performance executor.
    val project = open("pick:Tracing", "action:Profiler.RunToolbarChooser")
    assertEquals("tracing", project.manager.selectedConfigurationView.value?.id?.id)
    assertEquals(ConfigurationId("tracing"), RunToolbarDotProfilerSettings.getInstance(project)["main"])
    assertTrue("[run] 'WebApi' with executor PerformanceProfiling by DotTraceProfilerRunner" in Host.output)
    // The middle of the back-end line varies, so only its start and end are checked.
    assertTrue(Host.output.any { it.startsWith("[back end] profile 'WebApi' (Performance): ") && it.endsWith(" with configuration tracing") })
    // The session's end must be the very last output line.
    assertEquals("[back end] session ended", Host.output.last())
  }

  @Test
  fun `the run widget chooser is hidden for a run configuration that cannot be profiled`() {
    open("select:WebApi: Docker", "action:Profiler.RunWidgetChooser")
    assertTrue("  update: \"Profile With\" hidden" in Host.output)
    // A second open starts on a fresh project, where picking memory allocations runs 'WebApi' with
    // the memory executor.
    open("pick:Memory allocations", "action:Profiler.RunWidgetChooser")
    assertTrue("[run] 'WebApi' with executor MemoryProfiling by DotMemoryProfilerRunner" in Host.output)
    assertTrue(Host.output.any { it.startsWith("[back end] profile 'WebApi' (Memory): ") && it.endsWith(" with configuration memory") })
  }

  @Test
  fun `an attach goes to the profiler of the configuration's kind and is remembered`() {
    val project = open()
    // Takes the first memory configuration offered for the current OS and runtime. The double
    // bangs fail the test if either one is missing.
    val memory = project.solution.dotProfilingConfigurationsHost.getAllConfigurations(project.manager.runConfigurationOsAndRuntime.value!!)!!
      .first { it.executorType == ExecutorType.Memory }
    // Process 4242 named app appears in the run as '4242app', the name checked below.
    ProcessInfo(4242, "app", "app", "").attachProfiler(project, memory, ExecutorType.Memory)
    Host.runQueued()
    assertEquals(memory, LastUsedAttachConfiguration.getInstance(project).selectedConfiguration)
    assertTrue("[run] '4242app' with executor MemoryProfiling by DotMemoryProfilerRunner" in Host.output)
  }

  @Test
  fun `the memory tool window shows a running memory session and returns after`() {
    val project = open()
    val toolWindow = project.toolWindows.getValue(RiderDotMemoryToolWindowFactory.TOOL_WINDOW_ID)
    val idle = toolWindow.icon.toString()
    val host = project.solution.dotProfilingConfigurationsHost
    host.currentExecutorType.set(ExecutorType.Memory)
    host.canStartProfiling.set(false)
    // While a memory session cannot start profiling, the icon becomes a badge over the idle one.
    // Setting canStartProfiling back to true restores the idle icon exactly.
    assertEquals("badge($idle)", toolWindow.icon.toString())
    host.canStartProfiling.set(true)
    assertEquals(idle, toolWindow.icon.toString())
  }

  @Test
  fun `an attach while profiling can start is launched once, with no question, though a profiler tab is open`() {
    val project = open()
    project.solution.dotProfilingConfigurationsHost.canStartProfiling.set(true)
    // The open memory tab is given a descriptor, yet because profiling can start, the attach must
    // still run at once.
    RiderDotMemoryToolWindowFactory.getMainTab(project)!!.putUserData(RunContentDescriptor.DESCRIPTOR_KEY, RunContentDescriptor(null, null, null, "Memory", null))
    var launched = 0
    // The counter must end at exactly one, and no output line may start with [message], so no
    // question was shown.
    stopCurrentSessionAndAttach("Attach", "Stop the session?", project, project.lifetime) { launched++ }
    assertEquals(1, launched)
    assertTrue(Host.output.none { it.startsWith("[message]") })
  }

  @Test
  fun `the licence is refused`() {
    open()
    // PRODUCT is refused here: requesting it must leave nothing pending and must log the refusal.
    assertEquals(false, CommonCheckLicense.isLicensed("PRODUCT"))
    CommonCheckLicense.requestLicense("PRODUCT", null, false)
    assertFalse(CommonCheckLicense.isPending())
    assertTrue("[licensing] licence requested for PRODUCT: refused" in Host.output)
  }
}
