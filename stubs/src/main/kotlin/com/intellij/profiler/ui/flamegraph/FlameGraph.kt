// Stand-in for the host's flame graph view (com.intellij.profiler.ui.flamegraph): written from the plug-in's calls alone.
// The panel lays each node out by its range and depth (the root at the bottom) and asks the renderer for its colours
// and text.
package com.intellij.profiler.ui.flamegraph

import com.intellij.profiler.ui.flamechart.ColorType
import com.intellij.profiler.ui.flamechart.FlameChartColors
import com.intellij.util.ui.JBUI
import java.awt.Color
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.geom.RectangularShape
import javax.swing.JComponent

/** A node as drawn: its content, its range on the horizontal axis (start inclusive, end exclusive) and its depth. */
class FlameGraphNode<T>(val content: T, val start: Long, val end: Long, val depth: Int)

class FlameGraphModel<T>(val nodes: List<FlameGraphNode<T>>) {
    val start: Long = nodes.minOfOrNull { it.start } ?: 0
    val end: Long = nodes.maxOfOrNull { it.end } ?: 0
}

open class DefaultFlameGraphRenderer<T> {
    open fun beforePaint(component: FlameGraphPanel<T>, g: Graphics2D) {
        component.font?.let { g.font = it }
    }

    open fun getDisplayableText(model: FlameGraphModel<T>, node: T): String? = node.toString()

    open fun getTooltipText(model: FlameGraphModel<T>, node: T): String? = getDisplayableText(model, node)

    open fun getBackgroundColor(component: FlameGraphPanel<T>, bounds: FlameGraphNode<T>): Color =
        FlameChartColors.JAVA.color(ColorType.BACKGROUND)

    /** Nodes are framed in the panel's background, which sets neighbours apart. */
    open fun getBorderColor(component: FlameGraphPanel<T>, bounds: FlameGraphNode<T>): Color? = component.background

    /** Draws into [g] translated to the node's top left corner; [realShape] is the node's place in the panel. */
    open fun paintText(component: FlameGraphPanel<T>, g: Graphics2D, bounds: FlameGraphNode<T>, realShape: RectangularShape) {
        g.color = FlameChartColors.JAVA.color(ColorType.FOREGROUND)
        g.drawString(getDisplayableText(component.model, bounds.content).orEmpty(), JBUI.scale(2), component.calculateHeight(bounds) * 3 / 4)
    }
}

class FlameGraphPanel<T>(val model: FlameGraphModel<T>, private val renderer: DefaultFlameGraphRenderer<T>) : JComponent() {
    var selectedNode: FlameGraphNode<T>? = null
    var highlightedNode: FlameGraphNode<T>? = null
    var searchResultNode: FlameGraphNode<T>? = null
    var searchText: String = ""

    val isSearchActive: Boolean get() = searchText.isNotEmpty()

    init {
        background = Color.WHITE
    }

    fun isMatchingSearch(node: FlameGraphNode<T>): Boolean =
        renderer.getDisplayableText(model, node.content)?.contains(searchText, ignoreCase = true) == true

    private val span: Long get() = (model.end - model.start).coerceAtLeast(1)

    fun calculateWidth(bounds: FlameGraphNode<T>): Int = ((bounds.end - bounds.start) * width / span).toInt()

    fun calculateHeight(bounds: FlameGraphNode<T>): Int = JBUI.scale(ROW_HEIGHT)

    fun nodeBounds(node: FlameGraphNode<T>): Rectangle = Rectangle(((node.start - model.start) * width / span).toInt(),
        height - (node.depth + 1) * calculateHeight(node), calculateWidth(node), calculateHeight(node))

    override fun paintComponent(g: Graphics) {
        val g2 = g as Graphics2D
        g2.color = background
        g2.fillRect(0, 0, width, height)
        renderer.beforePaint(this, g2)
        for (node in model.nodes) {
            val r = nodeBounds(node)
            g2.color = renderer.getBackgroundColor(this, node)
            g2.fillRect(r.x, r.y, r.width, r.height)
            renderer.getBorderColor(this, node)?.let { g2.color = it; g2.drawRect(r.x, r.y, r.width - 1, r.height - 1) }
            val text = g2.create(r.x, r.y, r.width, r.height) as Graphics2D
            try {
                renderer.paintText(this, text, node, r)
            } finally {
                text.dispose()
            }
        }
    }

    companion object {
        const val ROW_HEIGHT = 20
    }
}
