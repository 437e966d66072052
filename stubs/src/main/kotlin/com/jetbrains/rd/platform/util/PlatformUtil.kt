// Stand-in for the host's platform helpers (com.jetbrains.rd.platform.util): written from the plug-in's calls alone.
package com.jetbrains.rd.platform.util

import com.intellij.openapi.project.Project
import com.jetbrains.rd.framework.IRdTask
import com.jetbrains.rd.util.lifetime.Lifetime
import org.jetbrains.concurrency.AsyncPromise

/**
 * Only this stub's ProjectImpl passes the cast; any other Project throws ClassCastException,
 * unlike the platform's extension, which serves any project.
 */
val Project.lifetime: Lifetime get() = (this as com.intellij.standin.ProjectImpl).lifetime

fun <T, R> IRdTask<T>.toAsyncPromise(lifetime: Lifetime, mapper: (T) -> R): AsyncPromise<R> {
    val promise = AsyncPromise<R>()
    if (!lifetime.isAlive) promise.setError(IllegalStateException("lifetime has ended"))
    else runCatching { mapper(result()) }.fold(promise::setResult, promise::setError)
    return promise
}

fun com.intellij.openapi.actionSystem.DataContext.getProject(): Project? = getData("project") as Project?

val com.intellij.openapi.actionSystem.DataContext.project: Project?
    @JvmName("projectOf") get() = getProject()
