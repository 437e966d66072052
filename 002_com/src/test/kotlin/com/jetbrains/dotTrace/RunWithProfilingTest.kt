/*
 * Runs part 002 on the sample solution and checks what reaches the back end: the profile requests
 * built from the selected run configuration, the OS and runtime pushed on each selection, how a
 * configuration's runtime is derived, the registry keys, and the start action's text. The back
 * end's requests are read as strings and picked out by their prefix.
 */
package com.jetbrains.dotTrace

import com.intellij.execution.ProgramRunnerUtil
import com.intellij.execution.RunManager
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.registry.Registry
import com.intellij.standin.Host
import com.intellij.standin.ProjectImpl
import com.jetbrains.dotTrace.profiling.configurations.ProfilingConfigurationsManager
import com.jetbrains.rider.model.dotTraceHost
import com.jetbrains.rider.projectView.solution
import com.jetbrains.rider.run.configurations.dotNetExe.DotNetRunParameters
import com.jetbrains.rider.run.configurations.project.DotNetProjectConfiguration
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

class RunWithProfilingTest {
  private fun open(vararg steps: String): ProjectImpl {
    Host.echo = false
    Host.start(File("."), listOf("002_com"), javaClass.classLoader)
    return Host.openProject(File("example/SampleSolution")).also { project -> steps.forEach { Host.perform(project, it) } }
  }

  private val ProjectImpl.requests get() = backEnd.requests

  @Test
  fun `runProfiling sends the selected configuration to the back end, whatever its kind`() {
    val project = open()
    // WebApi is selected on opening, so the first run profiles it and the second follows the new
    // selection. Both use the sampling configuration and run in the project's base path.
    ProfilingConfigurationsManager.getInstance(project).runProfiling()
    Host.perform(project, "select:Importer.exe")
    ProfilingConfigurationsManager.getInstance(project).runProfiling()

    assertTrue("[tool window Profiler] shown" in Host.output)
    val profiled = project.requests.filter { it.startsWith("profile") }
    assertEquals(listOf(
      "profile 'WebApi': WebApi/bin/Debug/net8.0/WebApi.dll --urls http://localhost:5000 in ${project.basePath} on Net with configuration sampling",
      "profile 'Importer.exe': tools/Importer.exe data.csv in ${project.basePath} on Mono with configuration sampling"), profiled)
  }

  @Test
  fun `runProfiling without a selected run configuration sends nothing`() {
    // "select:" with an empty name leaves no run configuration selected.
    val project = open("select:")
    ProfilingConfigurationsManager.getInstance(project).runProfiling()
    assertTrue(project.requests.none { it.startsWith("profile") })
  }

  @Test
  fun `selecting a run configuration pushes its runtime to the back end`() {
    // Importer.exe gives Mono; Game player and Unity Editor give Unity; WebApi: Docker and the
    // empty selection give NotSupported.
    val project = open("select:Importer.exe", "select:Game player", "select:WebApi: Docker", "select:Unity Editor", "select:")
    // The runtime is the last word of each request line.
    val runtimes = project.requests.filter { it.startsWith("OS and runtime") }.map { it.substringAfterLast(' ') }
    // opening: the back end's own start, then WebApi; then each selection that changes the runtime
    assertEquals(listOf("NotSupported", "Net", "Mono", "Unity", "NotSupported", "Unity", "NotSupported"), runtimes)
  }

  @Test
  fun `a net4x project runs on Mono off Windows`() {
    val project = open("select:LegacyTool")
    // The expected runtime depends on the OS running the test, so the check holds on Windows and
    // elsewhere.
    val expected = if (SystemInfo.isWindows) "Net" else "Mono"
    assertEquals(expected, project.solution.dotTraceHost.osAndRuntime.value.runtime.name)
  }

  @Test
  fun `a project with no executable counts as not supported`() {
    val project = open()
    val configuration = RunManager.getInstance(project).allSettings.first { it.name == "WebApi" }.configuration
    // Broken has empty strings for its first three parameters and yields NotSupported, while
    // WebApi yields Net.
    val broken = DotNetProjectConfiguration("Broken", project,
      DotNetRunParameters("", "", "", false, "net8.0", "Console"))
    assertEquals("Net", DotNetProfilingRunner.getAppRuntime(configuration).name)
    assertEquals("NotSupported", DotNetProfilingRunner.getAppRuntime(broken).name)
  }

  @Test
  fun `the registry keys are registered with their defaults, and other executors are refused`() {
    val project = open("action:ShowRegistry", "action:Run")
    // The integration level's registry default is 2, which is Full, and changing it needs a
    // restart.
    assertEquals("2", Registry.get("dotTrace.IntegrationLevel").defaultValue)
    assertTrue(Registry.get("dotTrace.IntegrationLevel").isRestartRequired)
    assertEquals("", Registry.get("dotTrace.profiler.core.options").asString())
    // dotTraceCanHandle accepts the profiling executor id but not "Run". The plain Run action
    // therefore goes to DefaultRunner and sends no profile request.
    assertFalse(dotTraceCanHandle("Run"))
    assertTrue(dotTraceCanHandle(ProfilingExecutor.EXECUTOR_ID))
    assertTrue("[run] 'WebApi' with executor Run by DefaultRunner" in Host.output)
    assertTrue(project.requests.none { it.startsWith("profile") })
  }

  @Test
  fun `no runner takes the run while the back end cannot start profiling`() {
    val project = open()
    // With canStartProfiling false, getRunner finds no runner for the profiling executor, and
    // runProfiling sends nothing.
    project.solution.dotTraceHost.canStartProfiling.set(false)
    val settings = RunManager.getInstance(project).selectedConfiguration!!
    assertEquals(null, ProgramRunnerUtil.getRunner(ProfilingExecutor.EXECUTOR_ID, settings.configuration))
    ProfilingConfigurationsManager.getInstance(project).runProfiling()
    assertTrue(project.requests.none { it.startsWith("profile") })
  }

  @Test
  fun `the start action text escapes mnemonics and drops an empty name`() {
    // The underscore is doubled so that it is not read as a mnemonic. An empty name drops the
    // quoted part.
    assertEquals("Run 'my__app' with Profiling", ProfilingExecutor().getStartActionText("my_app"))
    assertEquals("Run with Profiling", ProfilingExecutor().getStartActionText(""))
  }
}
