// Stand-in for the host's UI colours (com.intellij.util.ui): written from the plug-in's calls alone.
// The colours come from the Swing look and feel, with fixed ones where it has none.
package com.intellij.util.ui

import java.awt.Color
import javax.swing.UIManager

object UIUtil {
    private fun color(key: String, fallback: Color): Color = UIManager.getColor(key) ?: fallback

    /** Gives the component and everything in it the tooltip. */
    @JvmStatic
    fun setTooltipRecursively(component: java.awt.Component, text: String?) {
        (component as? javax.swing.JComponent)?.toolTipText = text
        (component as? java.awt.Container)?.components?.forEach { setTooltipRecursively(it, text) }
    }

    @JvmStatic
    fun getListBackground(): Color = color("List.background", Color.WHITE)

    @JvmStatic
    fun getListForeground(): Color = color("List.foreground", Color.BLACK)

    @JvmStatic
    fun getListSelectionBackground(): Color = color("List.selectionBackground", Color(0x2675BF))

    @JvmStatic
    fun getListSelectionForeground(): Color = color("List.selectionForeground", Color.WHITE)

    /** A selected row of a list without the focus shows a quieter selection. */
    @JvmStatic
    fun getListBackground(selected: Boolean, focused: Boolean): Color = when {
        !selected -> getListBackground()
        focused -> getListSelectionBackground()
        else -> color("List.selectionInactiveBackground", Color(0xD5D5D5))
    }

    @JvmStatic
    fun getListForeground(selected: Boolean, focused: Boolean): Color = when {
        !selected -> getListForeground()
        focused -> getListSelectionForeground()
        else -> color("List.selectionInactiveForeground", getListForeground())
    }
}
