// Stand-in for the host's form panel (com.intellij.openapi.ui): written from the plug-in's calls alone.
package com.intellij.openapi.ui

import javax.swing.BoxLayout
import javax.swing.JPanel

/** The panel that the UI DSL builds: its rows one below the other. */
open class DialogPanel : JPanel() {
    init {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
    }
}
