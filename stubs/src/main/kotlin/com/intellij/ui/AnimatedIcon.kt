// Stand-in for the host's animated icons (com.intellij.ui): written from the plug-in's calls alone.
package com.intellij.ui

import java.awt.AlphaComposite
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import javax.swing.Icon

/** An icon whose picture changes with time: each paint draws the phase (0 to 1) of the cycle of [cycleMillis] now. */
abstract class AnimatedIcon(private val cycleMillis: Int) : Icon {
    protected abstract fun paintPhase(c: Component?, g: Graphics2D, x: Int, y: Int, phase: Double)

    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
        val g2 = g.create() as Graphics2D
        try {
            paintPhase(c, g2, x, y, (System.currentTimeMillis() % cycleMillis) / cycleMillis.toDouble())
        } finally {
            g2.dispose()
        }
    }

    /** The spinner: an arc that turns once a second. */
    class FS : AnimatedIcon(1000) {
        override fun paintPhase(c: Component?, g: Graphics2D, x: Int, y: Int, phase: Double) {
            g.color = Color.GRAY
            g.stroke = BasicStroke(2f)
            g.drawArc(x + 2, y + 2, iconWidth - 4, iconHeight - 4, -(phase * 360).toInt(), 270)
        }

        override fun getIconWidth() = 16
        override fun getIconHeight() = 16
        override fun toString() = "AnimatedIcon.FS"
    }

    /** The icon fading out and in again every [delay] milliseconds. */
    class Fading(delay: Int, private val icon: Icon) : AnimatedIcon(delay) {
        override fun paintPhase(c: Component?, g: Graphics2D, x: Int, y: Int, phase: Double) {
            g.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (0.5 + 0.5 * Math.cos(2 * Math.PI * phase)).toFloat())
            icon.paintIcon(c, g, x, y)
        }

        override fun getIconWidth() = icon.iconWidth
        override fun getIconHeight() = icon.iconHeight
        override fun toString() = "AnimatedIcon.Fading($icon)"
    }
}
