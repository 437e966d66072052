// Stand-in for the host's model helpers (com.jetbrains.rd.ui.bedsl.extensions): written from the plug-in's calls alone.
package com.jetbrains.rd.ui.bedsl.extensions

import com.jetbrains.rd.util.reactive.IOptPropertyView

/** The list, or an empty one while the back end has sent none. */
fun <T> IOptPropertyView<List<T>>.valueOrEmpty(): List<T> = valueOrNull ?: emptyList()
