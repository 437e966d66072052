/*
 * Draws flame graph nodes for a profiler call tree and supplies their label, tooltip, background,
 * text and border colors. Each view node's offset indexes the tree's metadata and nodes lists.
 * beforePaint measures the ellipsis and the minimum drawable width, and paintText and the
 * truncation helpers read those fields, so it must run earlier in each paint pass. Nodes whose
 * share of the total payload is at or below filterValue are painted pale. Other nodes take colors
 * from the JAVA scheme by a color type built from search, highlight and selection state.
 */
package com.jetbrains.dotTrace.views.flamegraph

import com.intellij.profiler.ui.flamechart.ColorType
import com.intellij.profiler.ui.flamechart.FlameChartColorScheme
import com.intellij.profiler.ui.flamechart.FlameChartColors
import com.intellij.profiler.ui.flamegraph.DefaultFlameGraphRenderer
import com.intellij.profiler.ui.flamegraph.FlameGraphModel
import com.intellij.profiler.ui.flamegraph.FlameGraphNode
import com.intellij.profiler.ui.flamegraph.FlameGraphPanel
import com.intellij.util.ui.JBUI
import com.intellij.xml.util.XmlStringUtil
import com.jetbrains.rider.model.Flags
import com.jetbrains.rider.model.FlameGraphTree
import java.awt.Color
import java.awt.Font
import java.awt.FontMetrics
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.geom.Rectangle2D
import java.awt.geom.RectangularShape

class FlameChartColorsRenderer(
  private val tree: FlameGraphTree,
) : DefaultFlameGraphRenderer<FlameGraphViewNode>() {

  companion object {
    private val TRANSPARENT = Color(0, 0, 0, 0)
    const val ELLIPSIS = ""

    const val LEFT_MARGIN_PX = 2
  }

  /**
   * Threshold compared with fractionOfAllCalls, a ratio of payloads. For example, 0.05 turns every
   * node holding 5% or less of the total pale, in both fill and text.
   */
  var filterValue = 0.0

  /**
   * Both widths stay 0 until the first beforePaint call sets them.
   */
  private var minimumStringWidth = 0
  private var ellipsisWidth = 0

  fun fillTextInsideNode(node: FlameGraphViewNode, rect: Rectangle2D, fontMetrics: FontMetrics): String {
    val fullText = getText(node)
    // The margin is removed from both sides, so a 100px rectangle leaves 96px for text.
    val parentRectWidth = rect.width - 2 * LEFT_MARGIN_PX

    val textWidth = fontMetrics.stringWidth(fullText)

    return when {
      // The test is strict, so text exactly as wide as the space still goes through truncation.
      textWidth < parentRectWidth -> fullText
      else -> {
        fillLongestStringWithEllipsis(fullText, parentRectWidth, fontMetrics)
      }
    }
  }

  private fun fillLongestStringWithEllipsis(
    text: String,
    parentRectWidth: Double,
    metrics: FontMetrics
  ): String {
    val textArray = CharArray(text.length)
    text.toCharArray(textArray, 0, 0, text.length)

    // Binary search to find most right position for ellipsis
    val charCountToKeep = findFirstOccurrence(0, text.length) { charsToCheck ->
      metrics.charsWidth(textArray, 0, charsToCheck) + ellipsisWidth > parentRectWidth
    } - 1

    return when {
      charCountToKeep > 0 -> String(textArray, 0, charCountToKeep) + ELLIPSIS
      else -> ""
    }
  }

  @Suppress("SameParameterValue")
  fun findFirstOccurrence(start: Int, end: Int, predicate: (Int) -> Boolean): Int {
    var low = start
    var high = end

    while (low < high) {
      val mid = low + (high - low) / 2

      if (predicate(mid)) {
        high = mid
      } else {
        low = mid + 1
      }
    }

    if (predicate(low)) {
      return low
    }

    return -1
  }

  private fun getText(node: FlameGraphViewNode): String {
    val metadata = tree.metadata[node.offset]
    return metadata.methodSignature
  }

  private fun isSystem(node: FlameGraphViewNode): Boolean {
    val metadata = tree.metadata[node.offset]
    return metadata.flags.contains(Flags.SYSTEM)
  }

  private fun fractionOfParentCall(node: FlameGraphViewNode): Double {
    val treeNode = tree.nodes[node.offset]
    return when {
      // A negative parentOffset marks a node with no parent, which counts as the whole of its own
      // call.
      treeNode.parentOffset < 0 -> 1.0
      else -> node.rawPayload.toDouble() / tree.nodes[treeNode.parentOffset].rawPayload
    }
  }

  private fun fractionOfAllCalls(node: FlameGraphViewNode): Double {
    // The payload of the last entry in tree.nodes is taken as the total for every node.
    val total = tree.nodes.last().rawPayload
    return node.rawPayload.toDouble() / total
  }

  override fun getDisplayableText(model: FlameGraphModel<FlameGraphViewNode>, node: FlameGraphViewNode): String {
    val metadata = tree.metadata[node.offset]
    return metadata.namespace + metadata.methodSignature
  }

  override fun beforePaint(component: FlameGraphPanel<FlameGraphViewNode>, g: Graphics2D) {
    super.beforePaint(component, g)
    // Remeasured on every paint because the font can change between passes.
    ellipsisWidth = g.fontMetrics.stringWidth(ELLIPSIS)
    minimumStringWidth = 2 * LEFT_MARGIN_PX + ellipsisWidth
  }

  override fun paintText(
    component: FlameGraphPanel<FlameGraphViewNode>,
    g: Graphics2D,
    bounds: FlameGraphNode<FlameGraphViewNode>,
    realShape: RectangularShape
  ) {
    val right = component.calculateWidth(bounds)
    val top: Int = component.calculateHeight(bounds)
    // right is the node's pixel width, and nodes narrower than margins plus ellipsis get no text.
    if (right < minimumStringWidth) return
    val nodeType = foregroundType(component, bounds)
    val foreground = if (fractionOfAllCalls(bounds.content) <= filterValue) {
      FlameChartColors.PALE.color(nodeType)
    }
    else {
      getColor { it.color(nodeType) }.orDefault { FlameChartColors.PARENT.color(nodeType) }
    }
    // Building a Color from the int rgb value drops the alpha, so the text is always opaque.
    g.color = Color(foreground.rgb)
    // The margin is scaled for HiDPI here, while fillTextInsideNode subtracts the unscaled margin.
    val left = 0 + JBUI.scale(LEFT_MARGIN_PX)
    if (component.searchResultNode === bounds) {
      g.font = g.font.deriveFont(Font.BOLD)
    }
    val fontMetrics = g.getFontMetrics(g.font)
    // The baseline sits at half the node height plus 2/5 of the ascent. For example, height 20 and
    // ascent 10 give y = 10 + 4 = 14.
    val y = top / 2 + fontMetrics.ascent * 2 / 5
    val visibleShape = Rectangle(left, y, right - left, component.height)
    if (visibleShape.width > minimumStringWidth) {
      graphicsDraw(g, bounds, visibleShape, left, y)
    }
  }

  private fun graphicsDraw(g: Graphics2D, bounds: FlameGraphNode<FlameGraphViewNode>, visibleShape: Rectangle, left: Int, y: Int) {
    g.drawString(fillTextInsideNode(bounds.content, visibleShape, g.fontMetrics), left, y)
  }

  override fun getTooltipText(model: FlameGraphModel<FlameGraphViewNode>, node: FlameGraphViewNode): String? {
    val metadata = tree.metadata[node.offset]

    val name = getDisplayableText(model, node)
    return buildString {
      append("")
      append("", XmlStringUtil.escapeString(name), "")
      append("")
      append(metadata.payload, "")
      append(String.format("", fractionOfParentCall(node) * 100, fractionOfAllCalls(node) * 100))
      // Counts are appended only when the metadata has them.
      if (metadata.counts != null) append(metadata.counts, "")
      append("")
    }
  }

  override fun getBackgroundColor(component: FlameGraphPanel<FlameGraphViewNode>, bounds: FlameGraphNode<FlameGraphViewNode>): Color {
    val backgroundType = backgroundType(component, bounds)
    val fractionOfAllCalls = fractionOfAllCalls(bounds.content)
    return when {
      fractionOfAllCalls <= filterValue -> FlameChartColors.PALE.color(backgroundType)
      // Nodes flagged SYSTEM always get the PARENT color unless they fall under the filter, which
      // is checked first.
      isSystem(bounds.content) -> FlameChartColors.PARENT.color(backgroundType)
      else -> getColor { it.color(backgroundType) }.orDefault { FlameChartColors.PARENT.color(backgroundType) }
    }
  }

  override fun getBorderColor(
    component: FlameGraphPanel<FlameGraphViewNode>,
    bounds: FlameGraphNode<FlameGraphViewNode>
  ): Color? {
    return if (component.searchResultNode === bounds) {
      // A transparent search border is turned into null rather than drawn.
      getColor { it.color(ColorType.SEARCH_FOCUSED_BORDER) }?.takeIf { it != TRANSPARENT }
    }
    else super.getBorderColor(component, bounds)
  }

  private fun foregroundType(component: FlameGraphPanel<FlameGraphViewNode>, bounds: FlameGraphNode<FlameGraphViewNode>): ColorType {
    return ColorType.findForegroundType(
      component.highlightedNode === bounds,
      isShadowed(component, bounds))
  }

  private fun backgroundType(component: FlameGraphPanel<FlameGraphViewNode>, bounds: FlameGraphNode<FlameGraphViewNode>): ColorType {
    val searching = component.isSearchActive
    val searchResult = searching && component.isMatchingSearch(bounds)
    val selectedOrHovered = component.highlightedNode === bounds
    val shadowed = isShadowed(component, bounds)
    return ColorType.findBackgroundType(
      searching,
      searchResult,
      selectedOrHovered,
      shadowed
    )
  }

  // Nodes outside the subtree of the selected node are shadowed
  private fun isShadowed(component: FlameGraphPanel<FlameGraphViewNode>, bounds: FlameGraphNode<FlameGraphViewNode>): Boolean {
    val selectedNode = component.selectedNode ?: return false
    // A node is shadowed when it lies above the selected node or its start-end span is not inside
    // the selected span. With the selected span at 10..20, a deeper node at 15..25 is shadowed.
    val isAboveSelected = selectedNode.depth > bounds.depth
    val isInsideSelected = bounds.start >= selectedNode.start && bounds.end <= selectedNode.end
    return isAboveSelected || !isInsideSelected
  }

  private fun getColor(colorFunction: (FlameChartColorScheme) -> Color?): Color? {
    // Colors always come from the JAVA scheme, and a null result falls back through orDefault.
    return colorFunction(FlameChartColors.JAVA)
  }

  private fun Color?.orDefault(producer: () -> Color): Color {
    return this ?: producer()
  }

}
