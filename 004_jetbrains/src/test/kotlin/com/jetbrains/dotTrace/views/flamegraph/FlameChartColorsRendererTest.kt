/*
 * Builds a four-node flame graph tree with one system-code node and paints it through
 * FlameChartColorsRenderer on a FlameGraphPanel into an image. It reads one pixel inside each
 * node's bounds to check that node's colour. With no selection, Main and Work must have the Java
 * background, Io the parent colour and Read the pale colour. After Io is selected, Main and Work
 * must turn to the shadowed Java background, while Io and Read keep their colours.
 */
package com.jetbrains.dotTrace.views.flamegraph

import com.intellij.profiler.ui.flamechart.ColorType
import com.intellij.profiler.ui.flamechart.FlameChartColors
import com.intellij.profiler.ui.flamegraph.FlameGraphModel
import com.intellij.profiler.ui.flamegraph.FlameGraphNode
import com.intellij.profiler.ui.flamegraph.FlameGraphPanel
import com.intellij.standin.Host
import com.jetbrains.rider.model.FlameGraphNodeMetadata
import com.jetbrains.rider.model.FlameGraphTree
import com.jetbrains.rider.model.FlameGraphTreeNode
import com.jetbrains.rider.model.Flags
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.awt.image.BufferedImage
import java.io.File

class FlameChartColorsRendererTest {
  @Test
  fun `the renderer colours pale, system, profiled and shadowed nodes`() {
    Host.echo = false
    Host.start(File("."), listOf("004_jetbrains"), javaClass.classLoader)
    // Main (100) calls Io (60, system code) and Work (30); Io calls Read (10). Children come before their parent.
    fun meta(name: String, vararg flags: Flags) = FlameGraphNodeMetadata("App.", name, flags.toSet(), "", null)
    // The first number of each tree node is its parent's index in these lists: Read points to Io
    // (1), Io and Work to Main (3), and Main has -1 as the root. The metadata list is in the same
    // order.
    val tree = FlameGraphTree(
      listOf(FlameGraphTreeNode(1, 10), FlameGraphTreeNode(3, 60), FlameGraphTreeNode(3, 30), FlameGraphTreeNode(-1, 100)),
      listOf(meta("Read"), meta("Io", Flags.SYSTEM), meta("Work"), meta("Main")))
    // The first number of each FlameGraphViewNode matches that node's index in the tree's lists.
    // The spans and last numbers place Main at depth 0 over 0..100, Io (0..60) and Work (60..90)
    // side by side at depth 1, and Read (0..10) at depth 2.
    val read = FlameGraphNode(FlameGraphViewNode(0, 10), 0, 10, 2)
    val io = FlameGraphNode(FlameGraphViewNode(1, 60), 0, 60, 1)
    val work = FlameGraphNode(FlameGraphViewNode(2, 30), 60, 90, 1)
    val main = FlameGraphNode(FlameGraphViewNode(3, 100), 0, 100, 0)
    val renderer = FlameChartColorsRenderer(tree).apply { filterValue = 0.15 }
    val panel = FlameGraphPanel(FlameGraphModel(listOf(main, io, work, read)), renderer).apply { setSize(400, 60) }

    fun painted(): List<Int> {
      val image = BufferedImage(400, 60, BufferedImage.TYPE_INT_RGB)
      panel.paint(image.createGraphics())
      // Samples each node 3 pixels left of its right edge and 2 pixels below its top, which keeps
      // the point inside the node's box.
      return listOf(main, io, work, read).map { node -> panel.nodeBounds(node).let { image.getRGB(it.x + it.width - 3, it.y + 2) } }
    }
    fun rgb(vararg colors: java.awt.Color) = colors.map { it.rgb }

    val java = FlameChartColors.JAVA
    assertEquals(rgb(java.color(ColorType.BACKGROUND), FlameChartColors.PARENT.color(ColorType.BACKGROUND),
      java.color(ColorType.BACKGROUND), FlameChartColors.PALE.color(ColorType.BACKGROUND)), painted())
    // Main and Work lie outside the selected Io's subtree, and only these Java-coloured nodes are
    // expected to change.
    panel.selectedNode = io
    assertEquals(rgb(java.color(ColorType.SHADOWED_BACKGROUND), FlameChartColors.PARENT.color(ColorType.BACKGROUND),
      java.color(ColorType.SHADOWED_BACKGROUND), FlameChartColors.PALE.color(ColorType.BACKGROUND)), painted())
  }
}
