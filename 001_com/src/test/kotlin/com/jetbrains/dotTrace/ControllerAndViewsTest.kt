/*
 * Starts the host on part 001 and checks two things: that the snapshot actions reach the action
 * back end, and that the rich text renderer draws a model as its joined text in the list selection
 * colours.
 */
package com.jetbrains.dotTrace

import com.intellij.standin.Host
import com.intellij.util.ui.UIUtil
import com.jetbrains.rd.ide.model.RichTextModel
import com.jetbrains.rd.ide.model.RichTextPart
import com.jetbrains.rider.backend.ActionBackEnd
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.File
import javax.swing.JLabel
import javax.swing.JTable

class ControllerAndViewsTest {
  private fun start() = Host.run {
    echo = false
    // Unlike the attach tests, this start passes the test's own class loader, and the renderer
    // below is then created directly.
    start(File("."), listOf("001_com"), javaClass.classLoader)
    openProject(File("example/SampleSolution"))
  }

  @Test
  fun `the open and reprocess snapshot actions reach the back end under their action ids`() {
    val project = start()
    val ids = listOf("OpenSnapshotFromController", "OpenSnapshotFromDialog", "OpenSnapshotFromList", "ReprocessSnapshotFromDialog", "ReprocessSnapshotFromList")
    ids.forEach { Host.perform(project, "action:Profiler.$it") }
    // Each of the five actions is updated once. Every update line must be enabled and end in a
    // Snapshot text.
    assertEquals(5, Host.output.count { it.startsWith("  update: ") && it.endsWith(" Snapshot\" enabled") })
    // The actions' back-end ids are empty strings.
    assertEquals(List(5) { "" }, project.backEnds.filterIsInstance<ActionBackEnd>().single().requests)
  }

  @Test
  fun `the rich text renderer shows a rich text model in the list's colours and other values as plain text`() {
    start()
    val renderer = RichTextTableCellRenderer()
    val model = RichTextModel(listOf(RichTextPart("Main", bold = true), RichTextPart("(args)")))
    val shown = renderer.getTableCellRendererComponent(JTable(), model, true, false, 0, 0)
    // The parts' texts are joined with no separator: "Main" plus "(args)" gives "Main(args)". The
    // selected flag gives the list selection colours.
    assertEquals("Main(args)", shown.toString())
    assertEquals(UIUtil.getListSelectionBackground(), shown.background)
    assertEquals(UIUtil.getListSelectionForeground(), shown.foreground)
    assertEquals("plain", (renderer.getTableCellRendererComponent(JTable(), "plain", false, false, 0, 0) as JLabel).text)
  }
}
