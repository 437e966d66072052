// Stand-in for the host's layered icon (com.intellij.ui): written from the plug-in's calls alone.
package com.intellij.ui

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

/** Icons painted over each other, the first at the bottom. */
class LayeredIcon(vararg icons: Icon) : Icon {
    private val layers = icons.toList()

    override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) = layers.forEach { it.paintIcon(c, g, x, y) }
    override fun getIconWidth() = layers.maxOfOrNull { it.iconWidth } ?: 0
    override fun getIconHeight() = layers.maxOfOrNull { it.iconHeight } ?: 0
    override fun toString() = layers.joinToString("+")
}
