package com.jetbrains.dotProfiler

import com.intellij.execution.RunManager
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.standin.Host
import com.intellij.standin.ProjectImpl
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
  private fun open(vararg steps: String): ProjectImpl {
    Host.echo = false
    Host.start(File("."), listOf("001_com"))
    return Host.openProject(File("example/SampleSolution")).also { project -> steps.forEach { Host.perform(project, it) } }
  }

  @Test
  fun `the attach action is offered, and its process popup stops at its empty string table`() {
    open("action:Profiler.AttachWithProfiler")
    assertEquals("  update: \"Attach Profiler to Process...\" enabled", Host.output[Host.output.indexOf("> action Profiler.AttachWithProfiler") + 1])
    assertTrue(Host.output.any { it.startsWith("[log error] coroutine failed") && "AttachProfileActionBaseShowPopup1.<clinit>" in it })
  }

  @Test
  fun `the double-click attach and run toolbar actions cannot be created past their string tables`() {
    open()
    assertTrue(Host.output.any { it.startsWith("[log error] cannot create action Profiler.MemoryDoubleClickAttach") && "DoubleClickAttachAction" in it })
    assertTrue(Host.output.any { it.startsWith("[log error] cannot create action Profiler.RunToolbarProfile") && "RunToolbarDotProfilerProfileAction" in it })
  }

  @Test
  fun `runs with a performance and a memory configuration go to their profilers`() {
    val project = open()
    val extensions = Host.plugins.single { it.id == "part.001" }.loader.loadClass("com.jetbrains.dotProfiler.DotProfilingExKt")
    val create = extensions.methods.single { it.name == "createDotProfilerData" }
    val run = extensions.methods.single { it.name == "runProfiling" }
    val settings = RunManager.getInstance(project).selectedConfiguration!!
    val views = project.solution.dotProfilingConfigurationsHost.getAllConfigurationsFor(OsAndRuntime(Os.Linux, Runtime.Net))
    val context = DataContext { if (it == "project") project else null }
    for (type in ExecutorType.entries) run.invoke(null, settings, context, type, create.invoke(null, settings, project, views.first { it.executorType == type }))
    Host.runQueued()
    assertTrue("[run] 'WebApi' with executor PerformanceProfiling by DotTraceProfilerRunner" in Host.output)
    assertTrue("[run] 'WebApi' with executor MemoryProfiling by DotMemoryProfilerRunner" in Host.output)
  }

  private fun com.jetbrains.rider.model.DotProfilingConfigurationsHost.getAllConfigurationsFor(target: OsAndRuntime) = configurations.getValue(target)
}
