/*
 * Starts the host on part 003 and checks the run-with-profiling action and the run widget's
 * chooser against the selected run configuration.
 */
package com.jetbrains.dotProfiler

import com.intellij.standin.Host
import com.intellij.standin.ProjectImpl
import com.jetbrains.rider.model.Os
import com.jetbrains.rider.model.OsAndRuntime
import com.jetbrains.rider.model.Runtime
import com.jetbrains.rider.model.dotProfilingConfigurationsHost
import com.jetbrains.rider.projectView.solution
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

/** Runs the start with each part in its own class loader, as the host joins them: 003 and 004 hold classes of the same names. */
class RunWithProfilerTest {
  private fun open(vararg steps: String): ProjectImpl {
    Host.echo = false
    Host.start(File("."), listOf("003_jetbrains"))
    return Host.openProject(File("example/SampleSolution")).also { project -> steps.forEach { Host.perform(project, it) } }
  }

  /**
   * lastIndexOf finds the most recent run of the action, and the line after its marker is that
   * run's update.
   */
  private fun updateOf(action: String) = Host.output[Host.output.lastIndexOf("> action $action") + 1]

  @Test
  fun `run with profiling follows the selected run configuration, then stops at the part's string table`() {
    // LegacyTool has an active Sampling configuration, so the first update names it. Performing
    // the action logs an error from DotProfilingExKt. After switching to WebApi: Docker, the last
    // update offers the choice of a configuration instead.
    open("select:LegacyTool", "action:Profiler.ProfileRunConfiguration", "select:WebApi: Docker", "action:Profiler.ProfileRunConfiguration")
    assertTrue(Host.output.any { it == "  update: \"Profile 'LegacyTool' with 'Sampling'\" enabled icon=backend:ProfileSampling" })
    assertTrue(Host.output.any { it.startsWith("[log error] action Profiler.ProfileRunConfiguration failed") && "DotProfilingExKt" in it })
    assertTrue(updateOf("Profiler.ProfileRunConfiguration").startsWith("  update: \"Choose a Profiling Configuration...\" enabled"))
  }

  @Test
  fun `the run widget chooser makes the choice active for the run configuration's runtime`() {
    // "pick:" chooses Tracing in the chooser, which lists Timeline as disabled. The choice is
    // stored as active under Linux with Mono, the runtime LegacyTool is given here.
    val project = open("select:LegacyTool", "pick:Tracing", "action:Profiler.RunWidgetProfileWith")
    assertTrue("    - \"Timeline\" enabled icon=disabled(backend:ProfileTimeline)" in Host.output)
    assertEquals("tracing", project.solution.dotProfilingConfigurationsHost.activeConfigurations[OsAndRuntime(Os.Linux, Runtime.Mono)]?.id)
  }
}
