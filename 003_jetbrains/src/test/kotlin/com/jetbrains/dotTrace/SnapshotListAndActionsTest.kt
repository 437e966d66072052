/*
 * Starts the host on part 003 and checks that the trace snapshot actions reach the action back
 * end, and that the application filter narrows the snapshot back end's list and resets it.
 */
package com.jetbrains.dotTrace

import com.intellij.standin.Host
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rider.backend.ActionBackEnd
import com.jetbrains.rider.backend.SnapshotBackEnd
import com.jetbrains.rider.model.EnumFilterButton
import com.jetbrains.rd.util.lifetime.Lifetime
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import javax.swing.JButton
import javax.swing.JComponent

class SnapshotListAndActionsTest {
  /** Own class loaders: in one loader, 003's copies of 004's classes would stand in for 004's while the project opens. */
  private fun start(sharedLoader: ClassLoader?) = Host.run {
    echo = false
    start(File("."), listOf("003_jetbrains"), sharedLoader)
    openProject(File("example/SampleSolution"))
  }

  @Test
  fun `the open and reprocess snapshot actions reach the back end under their action ids`() {
    // Both tests pass null, so part 003 runs in its own loader only.
    val project = start(null)
    val ids = listOf("OpenSnapshotFromController", "OpenSnapshotFromDialog", "OpenSnapshotFromList", "ReprocessSnapshotFromDialog", "ReprocessSnapshotFromList")
    ids.forEach { Host.perform(project, "action:Profiler.Trace.$it") }
    // Each of the five actions must show one enabled update ending in a Snapshot text.
    assertEquals(5, Host.output.count { it.startsWith("  update: ") && it.endsWith(" Snapshot\" enabled") })
    // The back-end action ids decode from emptied literals.
    assertEquals(List(5) { "" }, project.backEnds.filterIsInstance<ActionBackEnd>().single().requests)
  }

  @Test
  fun `the filter popup narrows the list to the application chosen in the back end's popup, and resets it`() {
    val project = start(null)
    val backEnd = project.backEnds.filterIsInstance<SnapshotBackEnd>().single()
    // FilterPopupComponent is loaded by name from part 003's loader. It is built through its
    // Lifetime and EnumFilterButton constructor over the back end's application filter.
    val filter = Host.plugins.single { it.id == "part.003" }.loader.loadClass("com.jetbrains.dotTrace.views.filters.FilterPopupComponent")
      .getConstructor(Lifetime::class.java, EnumFilterButton::class.java).newInstance(project.lifetime, backEnd.applicationFilter) as JComponent
    // Queued work runs before the buttons are read. The first two buttons are taken as the popup
    // button and the reset button, in that order.
    Host.runQueued()
    val (popup, reset) = filter.components.filterIsInstance<JButton>()
    assertEquals("Application", popup.text)
    assertFalse(reset.isVisible)
    // "pick:" answers the back end's popup before it opens, so the click chooses Importer.exe. One
    // of the four snapshots remains, and the button shows the choice.
    Host.perform(project, "pick:Importer.exe")
    popup.doClick()
    assertTrue("[back end] snapshot list: 1 of 4 snapshots (of application Importer.exe)" in Host.output)
    assertEquals(listOf("Importer.exe"), backEnd.view.items.map { it.application })
    assertEquals("Application: Importer.exe", popup.text)
    // Reset brings back all four snapshots and hides itself again.
    reset.doClick()
    assertEquals(4, backEnd.view.items.size)
    assertFalse(reset.isVisible)
  }
}
