// Stand-in for the host's UI dispatcher (com.intellij.openapi.application): written from the plug-in's calls alone.
package com.intellij.openapi.application

import com.intellij.standin.Host
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineDispatcher get() = Host.uiDispatcher
