// Stand-in for the host's coroutine helpers (com.jetbrains.rd.util.threading.coroutines): written from the plug-in's calls alone.
// Coroutines run on the host's one UI thread through its queue (Host.uiDispatcher); a job ends with its lifetime.
package com.jetbrains.rd.util.threading.coroutines

import com.intellij.standin.Host
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.threading.IScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlin.coroutines.CoroutineContext

fun Lifetime.launch(context: CoroutineContext, start: CoroutineStart = CoroutineStart.DEFAULT, block: suspend CoroutineScope.() -> Unit): Job =
    Host.launch(this, context, start, block)

fun Lifetime.launch(scheduler: IScheduler, block: suspend CoroutineScope.() -> Unit): Job = launch(scheduler.asCoroutineDispatcher, block = block)

val IScheduler.asCoroutineDispatcher: CoroutineContext get() = Host.uiDispatcher
