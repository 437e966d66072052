// Stand-in for the host's application (com.intellij.openapi.application): written from the plug-in's calls alone.
// There is one thread: invokeLater queues the runnable, and the start runs the queue after each step.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager
import com.intellij.standin.Host

interface Application : ComponentManager {
    fun invokeLater(runnable: Runnable)
    fun invokeAndWait(runnable: Runnable)
    fun executeOnPooledThread(runnable: Runnable)
    val isDispatchThread: Boolean

    /** Internal mode, as the host is started with -Didea.is.internal=true. */
    val isInternal: Boolean get() = java.lang.Boolean.getBoolean("idea.is.internal")

    fun exit(force: Boolean, exitConfirmed: Boolean, restart: Boolean) = com.intellij.standin.Starters.exit(restart)
}

object ApplicationManager {
    @JvmStatic
    fun getApplication(): Application = Host.application
}
