// Stand-in for the host's processors (com.intellij.util): written from the plug-in's calls alone.
package com.intellij.util

/** Takes the items one by one; false stops the feeding. */
fun interface Processor<T> {
    fun process(t: T): Boolean
}
