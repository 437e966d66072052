/*
 * Checks that setting the integration level to 1 makes DotNetProfilingRunner's canRun refuse the
 * Profiling executor for the selected configuration.
 */
package com.jetbrains.dotTrace

import com.intellij.execution.configurations.RunProfile
import com.intellij.standin.Host
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

/** Runs the start with the parts in their own class loaders, so each start reads the level anew. */
class IntegrationLevelTest {
  @Test
  fun `below full integration the profiling runner refuses its own executor`() {
    Host.echo = false
    Host.start(File("."), listOf("002_com"))
    val project = Host.openProject(File("example/SampleSolution"))
    Host.perform(project, "registry:dotTrace.IntegrationLevel=1")
    // The runner is found among the programRunner extensions by its simple class name.
    val runner = Host.extensions<Any>("com.intellij.programRunner").first { it.javaClass.simpleName == "DotNetProfilingRunner" }
    val canRun = runner.javaClass.getMethod("canRun", String::class.java, RunProfile::class.java)
    val configuration = project.runManager.selectedConfiguration!!.configuration
    // Comparing with false also fails the test on a null or a non-Boolean result.
    assertTrue(canRun.invoke(runner, "Profiling", configuration) == false)
  }
}
