// Stand-in for the host's rich text view (com.jetbrains.rider.ui.bindableUi): written from the plug-in's calls alone.
package com.jetbrains.rider.ui.bindableUi

import com.intellij.ui.SimpleColoredComponent
import com.jetbrains.rdclient.util.idea.ui.RichText
import javax.swing.JComponent

class RichTextView {
    /** A component that shows the text's pieces on its background. */
    fun bind(text: RichText): JComponent = SimpleColoredComponent().apply {
        text.parts.forEach { (piece, attributes) -> append(piece, attributes) }
        background = text.background
        isOpaque = true
    }
}
