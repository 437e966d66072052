// Stand-in for the host's coloured text component (com.intellij.ui): written from the plug-in's calls alone.
package com.intellij.ui

import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import javax.swing.Icon
import javax.swing.JComponent

/** An icon followed by pieces of text, each drawn with its own attributes. Its toString is the text it shows. */
open class SimpleColoredComponent : JComponent() {
    private class Fragment(val text: String, val attributes: SimpleTextAttributes)

    private val fragments = ArrayList<Fragment>()
    private var iconOpaque = true
    private var transparentIconBackground = false

    var icon: Icon? = null
        set(value) {
            field = value
            revalidate()
            repaint()
        }

    fun append(fragment: String, attributes: SimpleTextAttributes) {
        fragments.add(Fragment(fragment, attributes))
        revalidate()
        repaint()
    }

    /** Forgets the text and the icon. */
    fun clear() {
        fragments.clear()
        icon = null
    }

    /** Whether the icon's area is filled with the background. */
    fun setIconOpaque(opaque: Boolean) {
        iconOpaque = opaque
    }

    /** Whether the icon is drawn over whatever lies below instead of the background. */
    fun setTransparentIconBackground(transparent: Boolean) {
        transparentIconBackground = transparent
    }

    private val gap = 4

    override fun getPreferredSize(): Dimension {
        val base = font ?: return Dimension(icon?.iconWidth ?: 0, icon?.iconHeight ?: 0)
        val width = fragments.sumOf { getFontMetrics(base.deriveFont(it.attributes.fontStyle)).stringWidth(it.text) }
        val iconWidth = icon?.let { it.iconWidth + gap } ?: 0
        val height = maxOf(getFontMetrics(base).height, icon?.iconHeight ?: 0)
        return Dimension(iconWidth + width, height)
    }

    override fun paintComponent(g: Graphics) {
        val g2 = g as Graphics2D
        if (isOpaque) {
            g2.color = background
            g2.fillRect(0, 0, width, height)
        }
        var x = 0
        icon?.let {
            if (iconOpaque && !transparentIconBackground) {
                g2.color = background
                g2.fillRect(0, 0, it.iconWidth, height)
            }
            it.paintIcon(this, g2, 0, (height - it.iconHeight) / 2)
            x += it.iconWidth + gap
        }
        val base = font ?: return
        for (fragment in fragments) {
            g2.font = base.deriveFont(fragment.attributes.fontStyle)
            g2.color = fragment.attributes.fgColor ?: foreground
            val metrics = g2.fontMetrics
            val baseline = (height - metrics.height) / 2 + metrics.ascent
            val textWidth = metrics.stringWidth(fragment.text)
            g2.drawString(fragment.text, x, baseline)
            if (fragment.attributes.isStrikeout) {
                val middle = baseline - metrics.ascent / 3
                g2.drawLine(x, middle, x + textWidth, middle)
            }
            x += textWidth
        }
    }

    override fun toString() = fragments.joinToString("") { it.text }
}
