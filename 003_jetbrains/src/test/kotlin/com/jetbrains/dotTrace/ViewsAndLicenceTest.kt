/*
 * Paints a flame graph panel over a four-node tree into an image and checks the colour of one
 * pixel per node. The test builds a FlameGraphTree with parent links and flags, then builds view
 * nodes that point into it. It hands both to FlameChartColorsRenderer with a filter value, paints,
 * and samples inside each node's bounds. It compares these pixels with the expected backgrounds
 * before and after a node is selected.
 */
package com.jetbrains.dotTrace

import com.intellij.profiler.ui.flamechart.ColorType
import com.intellij.profiler.ui.flamechart.FlameChartColors
import com.intellij.profiler.ui.flamegraph.FlameGraphModel
import com.intellij.profiler.ui.flamegraph.FlameGraphNode
import com.intellij.profiler.ui.flamegraph.FlameGraphPanel
import com.intellij.standin.Host
import com.jetbrains.dotTrace.views.flamegraph.FlameChartColorsRenderer
import com.jetbrains.dotTrace.views.flamegraph.FlameGraphViewNode
import com.jetbrains.rider.model.FlameGraphNodeMetadata
import com.jetbrains.rider.model.FlameGraphTree
import com.jetbrains.rider.model.FlameGraphTreeNode
import com.jetbrains.rider.model.Flags
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.awt.image.BufferedImage
import java.io.File

/** This part's renderer, in the shared class loader and without a project (whose opening runs 004's code). */
class ViewsAndLicenceTest {
  /**
   * Starts the host on this test's own class loader and opens no project, so only this part's
   * classes are in play.
   */
  private fun start() {
    Host.echo = false
    Host.start(File("."), listOf("003_jetbrains"), javaClass.classLoader)
  }

  @Test
  fun `the flame graph colours pale, system and profiled nodes, and shadow those outside the selection`() {
    start()
    // Main (100) calls Io (60, system code) and Work (30); Io calls Read (10). Children come before their parent.
    fun meta(name: String, vararg flags: Flags) = FlameGraphNodeMetadata("App.", name, flags.toSet(), "", null)
    // The first number of each tree node is its parent's index: Read points at 1 (Io), Io and Work
    // at 3 (Main), and Main's -1 marks the root.
    val tree = FlameGraphTree(
      listOf(FlameGraphTreeNode(1, 10), FlameGraphTreeNode(3, 60), FlameGraphTreeNode(3, 30), FlameGraphTreeNode(-1, 100)),
      listOf(meta("Read"), meta("Io", Flags.SYSTEM), meta("Work"), meta("Main")))
    // View node indices point into the tree (3 Main, 1 Io, 2 Work, 0 Read); spans 0–100, 0–60,
    // 60–90 and 0–10 sit on rows 0, 1, 1 and 2.
    val nodes = listOf(FlameGraphNode(FlameGraphViewNode(3, 100), 0, 100, 0), FlameGraphNode(FlameGraphViewNode(1, 60), 0, 60, 1),
      FlameGraphNode(FlameGraphViewNode(2, 30), 60, 90, 1), FlameGraphNode(FlameGraphViewNode(0, 10), 0, 10, 2))
    // Read's 10 of Main's 100 is 0.1, under the 0.15 filter value, and the test expects Read to be
    // painted pale.
    val panel = FlameGraphPanel(FlameGraphModel(nodes), FlameChartColorsRenderer(tree).apply { filterValue = 0.15 }).apply { setSize(400, 60) }
    // Each call paints into a fresh image, so the second check sees only the repaint after the
    // selection changed.
    fun painted() = BufferedImage(400, 60, BufferedImage.TYPE_INT_RGB).let { image ->
      panel.paint(image.createGraphics())
      // Samples 3 pixels in from each node's right edge and 2 down from its top, in the order of
      // the nodes list.
      nodes.map { node -> panel.nodeBounds(node).let { image.getRGB(it.x + it.width - 3, it.y + 2) } }
    }
    val (java, parent, pale) = listOf(FlameChartColors.JAVA, FlameChartColors.PARENT, FlameChartColors.PALE)
    // The expected order is Main, Io, Work, Read: Io is flagged SYSTEM and gets the parent
    // background.
    assertEquals(listOf(java.color(ColorType.BACKGROUND), parent.color(ColorType.BACKGROUND), java.color(ColorType.BACKGROUND), pale.color(ColorType.BACKGROUND)).map { it.rgb }, painted())
    // Selecting Io leaves Io and its child Read unshadowed, while Main and Work take the shadowed
    // background.
    panel.selectedNode = nodes[1]
    assertEquals(listOf(java.color(ColorType.SHADOWED_BACKGROUND), parent.color(ColorType.BACKGROUND), java.color(ColorType.SHADOWED_BACKGROUND), pale.color(ColorType.BACKGROUND)).map { it.rgb }, painted())
  }
}
