// Stand-in for the host's execution manager (com.intellij.execution.impl): written from the plug-in's calls alone.
package com.intellij.execution.impl

import com.intellij.execution.ui.RunContentDescriptor

object ExecutionManagerImpl {
    /** Stops the process that the descriptor shows, if it has one. */
    @JvmStatic
    fun stopProcess(descriptor: RunContentDescriptor?) {
        descriptor?.processHandler?.destroyProcess()
    }
}
