// Stand-in for the host's consumer (com.intellij.util): written from the plug-in's calls alone.
package com.intellij.util

fun interface Consumer<T> {
    fun consume(t: T)
}
