/*
 * Runs the profilerAiTask starter twice through the host and reads the host's output lines. The
 * first run gets a project folder and a temporary task file: the project opens, the starter fails
 * and closing the project is the last line. The second run gets a folder with no project.xml: only
 * a starter message and a warning follow.
 */
package com.jetbrains.dotTrace.ai.junie

import com.intellij.standin.Host
import com.intellij.standin.Starters
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

class AiAgentTest {
  private fun start() {
    Host.echo = false
    Host.start(File("."), listOf("004_jetbrains"), javaClass.classLoader)
  }

  @Test
  fun `the entry point opens the project and stops at the prompts, or tells that the folder is not a project`() {
    val task = File.createTempFile("task", ".txt").apply { writeText("Find the slowest call."); deleteOnExit() }
    start()
    Starters.run("profilerAiTask", listOf("example/SampleSolution", task.path))
    assertTrue(Host.output.any { it.startsWith("[project] opened SampleSolution") })
    // The prompts' string table is not in the files: the task stops before the agent gets it.
    assertTrue(Host.output.any { it.startsWith("[starter] profilerAiTask failed") && it.contains("Prompts.kt:48") })
    assertEquals("[project] closed SampleSolution", Host.output.last())

    start()
    Starters.run("profilerAiTask", listOf("example", task.path))
    // The comparison covers the whole output except its first line, so none of the first run's
    // lines may remain after the second start.
    assertEquals(listOf("[starter] example is not a project folder: it has no project.xml",
      "[log warn] The project could not be opened, so the task did not run."), Host.output.drop(1))
  }
}
