package com.jetbrains.dotTrace

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.standin.Host
import com.intellij.standin.HostActions
import com.jetbrains.rd.ui.bindable.ViewBinders
import com.jetbrains.rd.ui.bindable.views.listControl.IActionOwner
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rider.model.FilterButton
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

class SnapshotListTest {
  /** Own class loaders, so that the panel's class is initialised (and fails) in this start. */
  @Test
  fun `the back end serves the snapshots, and the list's tab stops at the panel's string table`() {
    Host.echo = false
    Host.start(File("."), listOf("004_jetbrains"))
    val project = Host.openProject(File("example/SampleSolution"))
    assertTrue("[back end] snapshot list: 4 of 4 snapshots" in Host.output)
    assertTrue(Host.output.any {
      it.startsWith("[log error] tool window Profiler: com.jetbrains.dotTrace.RiderDotTraceSnapshotListContentFactory failed: " +
        "java.lang.ExceptionInInitializerError caused by java.lang.StringIndexOutOfBoundsException")
    })
    assertEquals(0, project.toolWindows.getValue("Profiler").contentManager.contentCount)
  }

  @Test
  fun `the registered binder shows a filter button as an action that follows the button and clicks it`() {
    Host.echo = false
    Host.start(File("."), listOf("004_jetbrains"), javaClass.classLoader)
    val button = FilterButton(showText = true).apply { text.set("Button"); tooltip.set("Tip") }
    var clicks = 0
    button.onClick.advise(Lifetime.Eternal) { clicks++ }
    @Suppress("UNCHECKED_CAST")
    val action: AnAction = (ViewBinders.find(button) as IActionOwner<FilterButton>).getAction(Lifetime.Eternal, button)
    button.enabled.set(false)
    val event = HostActions.event(action, null).also(action::update)
    assertEquals("\"Button\" disabled description=\"Tip\"", event.presentation.toString())
    action.actionPerformed(event)
    assertEquals(1, clicks)
    assertTrue(action.displayTextInToolbar())
  }
}
