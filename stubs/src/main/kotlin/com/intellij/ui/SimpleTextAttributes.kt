// Stand-in for the host's text attributes (com.intellij.ui): written from the plug-in's calls alone.
package com.intellij.ui

import java.awt.Color
import java.awt.Font

/** How a piece of text is drawn: its font style (Font.BOLD, and STYLE_STRIKEOUT) and its colour (null: the component's). */
class SimpleTextAttributes(val style: Int, val fgColor: Color?) {
    val fontStyle: Int get() = style and (Font.BOLD or Font.ITALIC)
    val isStrikeout: Boolean get() = style and STYLE_STRIKEOUT != 0

    companion object {
        const val STYLE_STRIKEOUT = 4

        @JvmField
        val REGULAR_ATTRIBUTES = SimpleTextAttributes(Font.PLAIN, null)

        @JvmField
        val REGULAR_BOLD_ATTRIBUTES = SimpleTextAttributes(Font.BOLD, null)

        @JvmField
        val GRAY_ATTRIBUTES = SimpleTextAttributes(Font.PLAIN, Color.GRAY)
    }
}
