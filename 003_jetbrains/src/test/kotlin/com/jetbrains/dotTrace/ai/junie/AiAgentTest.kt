package com.jetbrains.dotTrace.ai.junie

import com.intellij.standin.Host
import com.intellij.standin.Starters
import com.jetbrains.dotTrace.ai.junie.api.CustomAgentAction
import com.jetbrains.dotTrace.ai.junie.api.JunieSettingsProvider
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.File

/**
 * This part's prompts and tool action, in the shared class loader and without a project: 004's entry point opens
 * one, whose opening runs 004's code with this part's copies of 004's classes.
 */
class AiAgentTest {
  @Test
  fun `the prompts and the custom tool action stop at their string tables, as 004's do`() {
    Host.echo = false
    Host.start(File("."), listOf("003_jetbrains"), javaClass.classLoader)
    // The prompts' table is an empty array: every text is decoded in the constructor, and the first fails.
    val prompts = assertThrows<ArrayIndexOutOfBoundsException> { Prompts("snapshots/WebApi-sampling.snapshot") }
    assertTrue(Starters.failure(prompts).contains("(Prompts.kt:69)"), Starters.failure(prompts))
    val settings = JunieSettingsProvider { tool, args -> "$tool answered $args" }
    val action = assertThrows<ExceptionInInitializerError> { CustomAgentAction("tool", "", mapOf("query" to ""), settings) }
    assertTrue(Starters.failure(action).contains("CustomAgentAction.kt:"), Starters.failure(action))
  }
}
