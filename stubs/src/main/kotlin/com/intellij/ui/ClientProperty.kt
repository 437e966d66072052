// Stand-in for the host's client property helper (com.intellij.ui): written from the plug-in's calls alone.
package com.intellij.ui

import com.intellij.openapi.util.Key
import javax.swing.JComponent

object ClientProperty {
    /** Sets the component's client property under the key; null removes it. */
    @JvmStatic
    fun <T> put(component: JComponent, key: Key<T>, value: T?) = component.putClientProperty(key, value)
}
