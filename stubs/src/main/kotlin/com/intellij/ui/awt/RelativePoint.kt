// Stand-in for the host's relative point (com.intellij.ui.awt): written from the plug-in's calls alone.
package com.intellij.ui.awt

import java.awt.Component
import java.awt.Point

/** A point in a component's coordinates. */
class RelativePoint(val component: Component, val point: Point) {
    override fun toString() = "(${point.x}, ${point.y}) in ${component.javaClass.simpleName}"
}
