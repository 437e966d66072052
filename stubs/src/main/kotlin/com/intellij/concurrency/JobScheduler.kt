// Stand-in for the host's job scheduler (com.intellij.concurrency): written from the plug-in's calls alone.
package com.intellij.concurrency

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

object JobScheduler {
    private val executor: ScheduledExecutorService by lazy {
        Executors.newSingleThreadScheduledExecutor { Thread(it, "JobScheduler").apply { isDaemon = true } }
    }

    @JvmStatic
    fun getScheduler(): ScheduledExecutorService = executor
}
