// Stand-in for the host's protocol access (com.jetbrains.rider.protocol): written from the plug-in's calls alone.
package com.jetbrains.rider.protocol

import com.intellij.openapi.project.Project
import com.intellij.standin.Host
import com.jetbrains.rd.util.threading.IScheduler

class Protocol {
    val scheduler: IScheduler = object : IScheduler {
        override fun queue(action: () -> Unit) = Host.invokeLater(action)
        override val isActive: Boolean get() = true
    }
}

private val protocolInstance = Protocol()

val Project.protocol: Protocol get() = protocolInstance
