// Stand-in for the host's protocol scheduler (com.jetbrains.rd.util.threading): written from the plug-in's calls alone.
package com.jetbrains.rd.util.threading

/** The protocol's thread: here the host's one UI thread. */
interface IScheduler {
    fun queue(action: () -> Unit)
    val isActive: Boolean
}
