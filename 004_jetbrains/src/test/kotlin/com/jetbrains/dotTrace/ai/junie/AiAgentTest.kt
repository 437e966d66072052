package com.jetbrains.dotTrace.ai.junie

import com.intellij.standin.Host
import com.intellij.standin.Starters
import com.jetbrains.dotTrace.ai.junie.api.CustomAgentAction
import com.jetbrains.dotTrace.ai.junie.api.JunieSettingsProvider
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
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
    assertEquals(listOf("[starter] example is not a project folder: it has no project.xml",
      "[log warn] The project could not be opened, so the task did not run."), Host.output.drop(1))
  }

  @Test
  fun `the custom tool action and the status widget stop at their string tables`() {
    start()
    Host.openProject(File("example/SampleSolution"))
    assertTrue(Host.output.any { it.startsWith("[status bar] widget ProfilerStatus failed") && it.contains("DotTraceStatusWidget") })
    val settings = JunieSettingsProvider { tool, args -> "$tool answered $args" }
    val error = assertThrows<ExceptionInInitializerError> { CustomAgentAction("tool", "", mapOf("query" to ""), settings) }
    assertTrue(Starters.failure(error).contains("CustomAgentAction.kt:112"))
  }
}
