// Stand-in for the host's lifetime helpers (com.intellij.openapi.rd.util): written from the plug-in's calls alone.
package com.intellij.openapi.rd.util

import com.intellij.openapi.util.UserDataHolder
import com.intellij.standin.Host
import com.intellij.standin.ProjectImpl
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

/** The project's lifetime; other holders live for the whole run. */
val UserDataHolder.lifetime: Lifetime get() = (this as? ProjectImpl)?.lifetime ?: Lifetime.Eternal

val com.intellij.openapi.project.Project.lifetime: Lifetime get() = (this as ProjectImpl).lifetime

fun Lifetime.launchNonUrgentBackground(block: suspend CoroutineScope.() -> Unit): Job = Host.launch(this, Host.backgroundDispatcher, block = block)

fun Lifetime.launchLongBackground(block: suspend CoroutineScope.() -> Unit): Job = Host.launch(this, Host.backgroundDispatcher, block = block)

suspend fun <T> withUiContext(block: suspend CoroutineScope.() -> T): T = withContext(Host.uiDispatcher, block)
