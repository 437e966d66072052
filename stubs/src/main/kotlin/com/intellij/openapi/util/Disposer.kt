// Stand-in for the host's disposer (com.intellij.openapi.util): written from the plug-in's calls alone.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable

object Disposer {
    private val children = java.util.IdentityHashMap<Disposable, MutableList<Disposable>>()

    fun newDisposable(): Disposable = object : Disposable {
        override fun dispose() {}
    }

    /** The child is disposed with the parent. */
    fun register(parent: Disposable, child: Disposable) {
        synchronized(children) { children.getOrPut(parent) { ArrayList() }.add(child) }
    }

    /** Disposes the registered children, the last registered first, then the disposable itself. */
    fun dispose(disposable: Disposable) {
        val registered = synchronized(children) { children.remove(disposable) }.orEmpty()
        registered.asReversed().forEach(::dispose)
        disposable.dispose()
    }
}
