// Stand-in for the host's transparent panel (com.intellij.ui.components.panels): written from the plug-in's calls alone.
package com.intellij.ui.components.panels

import java.awt.BorderLayout
import javax.swing.JPanel

/** A panel that draws no background of its own, laid out by borders. */
open class NonOpaquePanel : JPanel(BorderLayout()) {
    init {
        isOpaque = false
    }
}
