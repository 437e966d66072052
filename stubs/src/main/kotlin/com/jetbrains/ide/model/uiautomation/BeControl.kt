// Stand-in for the host's back-end controls (com.jetbrains.ide.model.uiautomation): written from the plug-in's calls alone.
package com.jetbrains.ide.model.uiautomation

/** A control that the back end describes; the stand-in knows its kind and its text. */
open class BeControl(val kind: String, val text: String) {
    override fun toString() = "$kind \"$text\""
}
