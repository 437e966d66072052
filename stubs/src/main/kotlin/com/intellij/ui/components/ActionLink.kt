// Stand-in for the host's link (com.intellij.ui.components): written from the plug-in's calls alone.
package com.intellij.ui.components

import com.intellij.openapi.util.StandInIcon
import java.awt.event.ActionEvent
import javax.swing.JButton

/** A clickable text that performs [action]. */
class ActionLink(text: String, action: (ActionEvent) -> Unit) : JButton(text) {
    init {
        isBorderPainted = false
        isContentAreaFilled = false
        addActionListener { action(it) }
    }

    /** Shows the context help icon after the text. */
    fun setContextHelpIcon() {
        icon = StandInIcon("ActionLink.ContextHelp")
        horizontalTextPosition = LEADING
    }
}
