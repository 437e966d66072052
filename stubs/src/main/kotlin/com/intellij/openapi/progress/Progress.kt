// Stand-in for the host's progress API (com.intellij.openapi.progress): written from the plug-in's calls alone.
// A queued task runs at once on the calling thread, then its onSuccess or onThrowable.
package com.intellij.openapi.progress

import com.intellij.openapi.project.Project
import com.intellij.standin.Host

class ProcessCanceledException : RuntimeException()

interface PerformInBackgroundOption {
    companion object {
        @JvmField
        val DEAF: PerformInBackgroundOption = object : PerformInBackgroundOption {}

        @JvmField
        val ALWAYS_BACKGROUND: PerformInBackgroundOption = object : PerformInBackgroundOption {}
    }
}

open class ProgressIndicator {
    @Volatile
    var isCanceled = false
        private set
    var text: String? = null
    var fraction: Double = 0.0

    fun cancel() {
        isCanceled = true
    }

    fun checkCanceled() {
        if (isCanceled) throw ProcessCanceledException()
    }
}

class ProgressManager {
    /** Runs the process at once on the calling thread under the indicator; a cancelled indicator stops it first. */
    fun runProcess(process: Runnable, progress: ProgressIndicator?) {
        progress?.checkCanceled()
        process.run()
    }

    companion object {
        private val instance = ProgressManager()

        @JvmStatic
        fun getInstance(): ProgressManager = instance
    }
}

abstract class Task(val project: Project?, val title: String) {
    abstract fun run(indicator: ProgressIndicator)
    open fun onSuccess() {}
    open fun onCancel() {}
    open fun onThrowable(error: Throwable) = Host.print("[task] $title failed: $error")
    open fun onFinished() {}

    fun queue() {
        Host.print("[task] $title")
        val indicator = ProgressIndicator()
        try {
            run(indicator)
            if (indicator.isCanceled) onCancel() else onSuccess()
        } catch (e: ProcessCanceledException) {
            onCancel()
        } catch (e: Exception) {
            onThrowable(e)
        } finally {
            onFinished()
        }
    }

    abstract class Backgroundable(
        project: Project?,
        title: String,
        val canBeCancelled: Boolean = true,
        val backgroundOption: PerformInBackgroundOption? = null
    ) : Task(project, title)
}
