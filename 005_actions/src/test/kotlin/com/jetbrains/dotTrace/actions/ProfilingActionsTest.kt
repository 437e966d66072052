/*
 * Drives the profiler actions through the host's scripted steps against example projects. It
 * checks the host's output lines and the requests recorded by the project's back end. open starts
 * the host with 005_actions, opens a folder and performs each step in order; in the attach test,
 * the two picks come before the action whose popups they answer. The tests cover attaching to a
 * live process, hiding attach, the run-with-profiling presentation, the editor opened for an
 * unusable configuration, the configurations group, and the editor's OK, custom and Cancel
 * buttons.
 */
package com.jetbrains.dotTrace.actions

import com.intellij.standin.Host
import com.intellij.standin.ProjectImpl
import com.jetbrains.dotTrace.actions.profile.ProfileButtonAction
import com.jetbrains.dotTrace.actions.profile.showProfilingConfigurationsEditorDialog
import com.jetbrains.rider.model.ConfigurationId
import com.jetbrains.rider.model.ProfilingAction
import com.jetbrains.rider.model.dotTraceHost
import com.jetbrains.rider.projectView.solution
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

class ProfilingActionsTest {
  /**
   * A real child process for the attach test; stopSleeper destroys it after each test so that it
   * does not outlive the test.
   */
  private var sleeper: Process? = null

  private fun open(folder: String = "example/SampleSolution", vararg steps: String): ProjectImpl {
    Host.echo = false
    Host.start(File("."), listOf("005_actions"), javaClass.classLoader)
    // Each call starts the host again before opening the folder, so one test can call open several
    // times.
    return Host.openProject(File(folder)).also { project -> steps.forEach { Host.perform(project, it) } }
  }

  /**
   * Reads the line just after the first entry for the action. If there is no entry, indexOf gives
   * -1 and this reads the first output line instead.
   */
  private fun updateLine(action: String) = Host.output[Host.output.indexOf("> action $action") + 1]

  @AfterEach
  fun stopSleeper() {
    sleeper?.destroy()
  }

  @Test
  fun `attach lists the machine's processes and sends the chosen process and configuration`() {
    // sleep 60 keeps a process alive long enough to be listed; the test needs a system with a
    // sleep command.
    val process = ProcessBuilder("sleep", "60").start().also { sleeper = it }
    // Picks the process row, then the Sampling configuration, which the back end records as
    // attach-sampling.
    val project = open("example/SampleSolution", "pick:${process.pid()} sleep", "pick:Sampling", "action:Profiler.AttachToProcess")
    assertTrue("  - ${process.pid()} sleep (${System.getProperty("user.name")}) >" in Host.output)
    assertEquals("attach to ${process.pid()} (sleep) with configuration attach-sampling", project.backEnd.requests.last())
  }

  @Test
  fun `attach is hidden when the project is closed or attach is not possible`() {
    // close shuts the project before the action is updated.
    open("example/SampleSolution", "close", "action:Profiler.AttachToProcess")
    assertTrue(updateLine("Profiler.AttachToProcess").contains("hidden"))
    // Bare is a test resource folder where attach is expected to be hidden too; neither case may
    // write a popup line.
    open("005_actions/src/test/resources/Bare", "action:Profiler.AttachToProcess")
    assertTrue(updateLine("Profiler.AttachToProcess").contains("hidden"))
    assertTrue(Host.output.none { it.startsWith("[popup]") })
  }

  @Test
  fun `run with profiling shows the state update picks and runs the active configuration`() {
    val project = open("example/SampleSolution", "action:Profiler.RunWithProfiling")
    assertEquals("  update: \"Profile 'WebApi' with 'Sampling'\" enabled icon=backend:ProfileSampling", updateLine("Profiler.RunWithProfiling"))
    assertTrue(project.backEnd.requests.last().startsWith("profile 'WebApi'"))

    // An empty select leaves no run configuration selected, so the action keeps its default text
    // and is disabled.
    open("example/SampleSolution", "select:", "action:Profiler.RunWithProfiling")
    assertTrue(updateLine("Profiler.RunWithProfiling").startsWith("  update: \"Run with Profiling\" disabled"))

    // In Bare the action shows the choose-configuration text and stays enabled.
    open("005_actions/src/test/resources/Bare", "action:Profiler.RunWithProfiling")
    assertTrue(updateLine("Profiler.RunWithProfiling").startsWith("  update: \"Choose a Profiling Configuration...\" enabled"))
  }

  @Test
  fun `a configuration that is not available opens the editor, and Profile there runs with the new choice`() {
    val project = open("example/SampleSolution", "select:WebApi: Docker", "select:WebApi")
    Host.perform(project, "pick:Tracing")
    // Makes Tracing the active profiling configuration through the group, using the pick above.
    Host.perform(project, "action:Profiler.ProfilingConfigurations")
    // With WebApi: Docker selected, Tracing cannot profile it, so the next update shows the choose
    // text and the reason.
    Host.perform(project, "select:WebApi: Docker")
    // These two answers are meant for the editor that performing the action opens.
    Host.perform(project, "pick:Sampling")
    Host.perform(project, "button:Profile")
    Host.perform(project, "action:Profiler.RunWithProfiling")
    assertTrue(Host.output.any { it.contains("\"Choose a Profiling Configuration...\" enabled") && it.contains("'Tracing' cannot profile 'WebApi: Docker'") })
    assertTrue("[dialog] pressed Profile" in Host.output)
    assertEquals("sampling", project.solution.dotTraceHost.activeProfileConfiguration.value.id)
    // The run itself then fails: no runner takes WebApi: Docker with the Profiling executor, and
    // the host writes a run line saying so.
    assertTrue(Host.output.contains("[run] WebApi: Docker: no runner can run 'WebApi: Docker' with executor Profiling"))
  }

  @Test
  fun `the configurations group makes the chosen configuration active`() {
    val project = open("example/SampleSolution", "pick:Tracing", "action:Profiler.ProfilingConfigurations")
    // Sampling is still the active configuration while the group is shown; the pick then makes
    // Tracing active.
    assertTrue("    - \"Sampling\" enabled selected=true" in Host.output)
    assertEquals("tracing", project.solution.dotTraceHost.activeProfileConfiguration.value.id)
  }

  @Test
  fun `the editor saves and activates on OK, calls back on Profile, and changes nothing on Cancel`() {
    val project = open()
    val chosen = ArrayList<ConfigurationId>()
    // Records every configuration id the custom button passes back; the second argument is
    // ignored.
    val callback = ProfileButtonAction { id, _ -> chosen.add(id) }
    // The next dialog uses these answers in order: pick a row, then press a button.
    Host.answers.addAll(listOf("pick:Tracing", "button:OK"))
    // OK with the Profile action saves and activates Tracing but does not call back.
    showProfilingConfigurationsEditorDialog(project, ProfilingAction.Profile, callback)
    assertEquals("tracing", project.solution.dotTraceHost.activeProfileConfiguration.value.id)
    assertEquals(emptyList<ConfigurationId>(), chosen)

    // The Attach dialog's custom button is named Attach. Pressing it calls back with
    // attach-timeline and also makes that the active attach configuration.
    Host.answers.addAll(listOf("pick:Timeline", "button:Attach"))
    showProfilingConfigurationsEditorDialog(project, ProfilingAction.Attach, callback)
    assertEquals(listOf(ConfigurationId("attach-timeline")), chosen)
    assertEquals("attach-timeline", project.solution.dotTraceHost.activeAttachConfiguration.value.id)

    // No button answer is given, which the test treats as Cancel; the Sampling pick is dropped and
    // Tracing stays active.
    Host.answers.addAll(listOf("pick:Sampling"))
    showProfilingConfigurationsEditorDialog(project, ProfilingAction.Profile, callback)
    assertEquals("tracing", project.solution.dotTraceHost.activeProfileConfiguration.value.id)
    // Two saves are expected, one for OK and one for Attach; the cancelled dialog saves nothing.
    assertEquals(2, project.backEnd.requests.count { it.startsWith("saved") })
    // Once the last dialog has ended, no edit dialog model remains on the host.
    assertEquals(null, project.solution.dotTraceHost.editConfigurationsDialog.value)
  }
}
