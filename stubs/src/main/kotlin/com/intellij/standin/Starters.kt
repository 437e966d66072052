// Stand-in for the host's start by a registered application starter: written from the plug-in's calls alone.
// ./host --starter <command> [args...] runs the starter whose <appStarter id> is the command, on the UI queue,
// until it ends; the projects it opened are closed then.
package com.intellij.standin

import com.intellij.openapi.application.ModernApplicationStarter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import java.io.File

object Starters {
    private val opened = ArrayList<ProjectImpl>()

    fun run(command: String, args: List<String>) {
        val registration = Host.registrations("com.intellij.appStarter").firstOrNull { it.attribute("id") == command }
            ?: return Host.print("[starter] there is no application starter '$command'")
        val starter = registration.instantiate() as ModernApplicationStarter
        Host.print("[starter] $command ${args.joinToString(" ")}${if (starter.isHeadless) " (headless)" else ""}")
        val started = CoroutineScope(Host.uiDispatcher).async { starter.start(listOf(command) + args) }
        while (!started.isCompleted) {
            Host.runQueued()
            if (!started.isCompleted) Thread.sleep(10)
        }
        @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
        started.getCompletionExceptionOrNull()?.let { Host.print("[starter] $command failed: ${failure(it)}") }
        opened.filterNot { it.isDisposed }.forEach { it.close(); Host.print("[project] closed ${it.name}") }
        opened.clear()
    }

    fun openProject(dir: File): ProjectImpl? = try {
        ProjectImpl.open(dir).also(opened::add)
    } catch (e: IllegalArgumentException) {
        Host.print("[starter] ${e.message}")
        null
    }

    fun exit(restart: Boolean) = Host.print("[application] exit${if (restart) " and restart" else ""}")

    /** The error, and where its root cause stopped: the first frame outside the Java and Kotlin libraries. */
    fun failure(error: Throwable): String {
        val root = generateSequence(error) { it.cause }.last()
        val frame = root.stackTrace.firstOrNull { !it.className.startsWith("java.") && !it.className.startsWith("kotlin.") }
        return (if (root === error) "$error" else "$error, caused by $root") + " at $frame"
    }
}
