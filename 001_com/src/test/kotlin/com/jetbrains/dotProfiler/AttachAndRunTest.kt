/*
 * Starts the host on part 001 with the sample solution and checks the profiling entry points
 * through the lines the host collects in Host.output: which actions update, fail in their popup or
 * cannot be created, which runner a profiling run reaches, and that an attach during profiling
 * launches without asking. Classes inside part 001 are loaded by name from the plugin with id
 * part.001 and are called by reflection.
 */
package com.jetbrains.dotProfiler

import com.intellij.execution.RunManager
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.standin.Host
import com.intellij.standin.ProjectImpl
import com.jetbrains.dotMemory.RiderDotMemoryToolWindowFactory
import com.jetbrains.rider.model.ExecutorType
import com.jetbrains.rider.model.Os
import com.jetbrains.rider.model.OsAndRuntime
import com.jetbrains.rider.model.Runtime
import com.jetbrains.rider.model.dotProfilingConfigurationsHost
import com.jetbrains.rider.projectView.solution
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

/** Runs the start with each part in its own class loader, as the host joins them: 001 and 004 hold classes of the same names. */
class AttachAndRunTest {
  /**
   * Each test starts the host anew with echo off. The step strings, such as action:id or
   * select:name, are then performed in order on the opened project.
   */
  private fun open(vararg steps: String): ProjectImpl {
    Host.echo = false
    Host.start(File("."), listOf("001_com"))
    return Host.openProject(File("example/SampleSolution")).also { project -> steps.forEach { Host.perform(project, it) } }
  }

  @Test
  fun `the attach action is offered, and its process popup stops at its empty string table`() {
    open("action:Profiler.AttachWithProfiler")
    // The line right after the "> action" marker is that action's update, so this checks that the
    // action is enabled for an open project.
    assertEquals("  update: \"Attach Profiler to Process...\" enabled", Host.output[Host.output.indexOf("> action Profiler.AttachWithProfiler") + 1])
    // The popup is shown from a coroutine, so its failure appears only as a logged error that
    // names the class initializer of AttachProfileActionBaseShowPopup1.
    assertTrue(Host.output.any { it.startsWith("[log error] coroutine failed") && "AttachProfileActionBaseShowPopup1.<clinit>" in it })
  }

  @Test
  fun `the double-click attach and run toolbar actions cannot be created past their string tables`() {
    open()
    // No steps are needed, because these failures are logged while the host starts and opens the
    // project.
    assertTrue(Host.output.any { it.startsWith("[log error] cannot create action Profiler.MemoryDoubleClickAttach") && "DoubleClickAttachAction" in it })
    assertTrue(Host.output.any { it.startsWith("[log error] cannot create action Profiler.RunToolbarProfile") && "RunToolbarDotProfilerProfileAction" in it })
  }

  @Test
  fun `runs with a performance and a memory configuration go to their profilers`() {
    val project = open()
    // createDotProfilerData and runProfiling are top-level functions, so they live on the
    // DotProfilingExKt facade class and are invoked with a null receiver.
    val extensions = Host.plugins.single { it.id == "part.001" }.loader.loadClass("com.jetbrains.dotProfiler.DotProfilingExKt")
    val create = extensions.methods.single { it.name == "createDotProfilerData" }
    val run = extensions.methods.single { it.name == "runProfiling" }
    val settings = RunManager.getInstance(project).selectedConfiguration!!
    val views = project.solution.dotProfilingConfigurationsHost.getAllConfigurationsFor(OsAndRuntime(Os.Linux, Runtime.Net))
    val context = DataContext { if (it == "project") project else null }
    // For each executor type, the first Linux/.NET view of that type is paired with the selected
    // run settings, which is WebApi on opening.
    for (type in ExecutorType.entries) run.invoke(null, settings, context, type, create.invoke(null, settings, project, views.first { it.executorType == type }))
    // Runs are queued, so the output can only be checked after the queue has been drained.
    Host.runQueued()
    assertTrue("[run] 'WebApi' with executor PerformanceProfiling by DotTraceProfilerRunner" in Host.output)
    assertTrue("[run] 'WebApi' with executor MemoryProfiling by DotMemoryProfilerRunner" in Host.output)
  }

  @Test
  fun `the configurations manager profiles the selected run configuration with its active configuration`() {
    // Unity Editor is selected before the manager is fetched, so the run must use it and not
    // WebApi.
    val project = open("select:Unity Editor")
    val managerClass = Host.plugins.single { it.id == "part.001" }.loader.loadClass("com.jetbrains.dotProfiler.configurations.ProfilingConfigurationsManager")
    // The service is looked up by the class that comes from part 001's loader.
    val manager = project.getService(managerClass)
    managerClass.getMethod("runProfiling", DataContext::class.java, ExecutorType::class.java)
      .invoke(manager, DataContext { if (it == "project") project else null }, ExecutorType.Performance)
    Host.runQueued()
    assertTrue("[run] 'Unity Editor' with executor PerformanceProfiling by DotTraceProfilerRunner" in Host.output)
  }

  @Test
  fun `an attach while profiling can start is launched once, with no question, though a profiler tab is open`() {
    val project = open()
    // canStartProfiling is set to true, and a descriptor is put on the memory tool window's main
    // tab, so a profiler tab looks open. The callback must still run exactly once, and no
    // "[message]" line may be logged.
    project.solution.dotProfilingConfigurationsHost.canStartProfiling.set(true)
    RiderDotMemoryToolWindowFactory.getMainTab(project)!!.putUserData(RunContentDescriptor.DESCRIPTOR_KEY, RunContentDescriptor(null, null, null, "Memory", null))
    val extensions = Host.plugins.single { it.id == "part.001" }.loader.loadClass("com.jetbrains.dotProfiler.DotProfilingExKt")
    var launched = 0
    extensions.methods.single { it.name == "stopCurrentSessionAndAttach" }
      .invoke(null, "Attach", "Stop the session?", project, project.lifetime, { launched++ })
    assertEquals(1, launched)
    assertTrue(Host.output.none { it.startsWith("[message]") })
  }

  /**
   * getValue throws when the map has no entry for the target, so a missing target fails the test
   * here rather than yielding null.
   */
  private fun com.jetbrains.rider.model.DotProfilingConfigurationsHost.getAllConfigurationsFor(target: OsAndRuntime) = configurations.getValue(target)
}
