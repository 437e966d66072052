/*
 * Bridges a headless IDE launch to a Junie run: opening the project is bounded by a timeout, and
 * each custom tool call the agent makes is forwarded to the project's DotTraceAiHost, whose answer
 * is returned to the agent.
 */
package com.jetbrains.dotTrace.ai.junie

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModernApplicationStarter
import com.jetbrains.dotTrace.ai.junie.api.JunieCustomToolCallback
import com.jetbrains.dotTrace.ai.junie.api.JunieSettingsProvider
import com.jetbrains.dotTrace.ai.junie.api.JunieTaskRunner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.nio.file.Files
import java.nio.file.Paths
import kotlin.time.Duration.Companion.minutes

/**
 * Headless application starter: opens the project given in args[1], runs the Junie task
 * read from the file in args[2], prints the result and exits the application.
 */
@Suppress("UnstableApiUsage")
class JunieEntryPoint : ModernApplicationStarter() {

    override val isHeadless: Boolean
        get() = true

    override suspend fun start(args: List<String>) {
        // Index 0 is not read, so at least three arguments must be supplied or this indexing
        // throws.
        val projectPath = Paths.get(args[1])
        val taskPath = Paths.get(args[2])
        val taskText = Files.readString(taskPath)

        val project =
            withTimeoutOrNull(30.minutes) {
                openProject(projectPath)
            }
                ?: run {
                    // After the message, start returns without calling exit.
                    withContext(Dispatchers.EDT) { showProjectMessage() }
                    return
                }

        val hostApi = DotTraceAiHost.getInstance(project)
        val provider = JunieSettingsProvider(JunieCustomToolCallback { toolName, toolArgs ->
            hostApi.handleToolCall(toolName, toolArgs)
        })
        val result = JunieTaskRunner.getInstance(project).run(taskText, provider)
        println(result)

        // Forced, already-confirmed exit with no restart.
        ApplicationManager.getApplication().exit(true, true, false)
    }
}
