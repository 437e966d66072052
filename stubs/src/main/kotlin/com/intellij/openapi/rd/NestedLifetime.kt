// Stand-in for the host's lifetimes of disposables (com.intellij.openapi.rd): written from the plug-in's calls alone.
package com.intellij.openapi.rd

import com.intellij.openapi.Disposable
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.WeakHashMap

private val nestedLifetimes = WeakHashMap<Disposable, MutableList<LifetimeDefinition>>()

/** A lifetime that ends when the host disposes this (see [disposeWithLifetimes]). */
fun Disposable.defineNestedLifetime(): LifetimeDefinition =
    LifetimeDefinition().also { nestedLifetimes.getOrPut(this) { ArrayList() }.add(it) }

/** Disposes as the host does: the disposable, then the lifetimes defined on it. */
fun disposeWithLifetimes(disposable: Disposable) {
    disposable.dispose()
    nestedLifetimes.remove(disposable)?.forEach { it.terminate() }
}
