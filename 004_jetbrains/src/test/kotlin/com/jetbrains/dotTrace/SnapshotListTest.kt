/*
 * Starts the host with the 004_jetbrains module and asks the view binder registry for the binder
 * of a FilterButton. It then checks the toolbar action that binder builds. On update, the action's
 * presentation takes the button's text, tooltip and enabled state. Performing the action fires the
 * button's onClick once, and the action asks to show its text in the toolbar.
 */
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
  @Test
  fun `the registered binder shows a filter button as an action that follows the button and clicks it`() {
    Host.echo = false
    Host.start(File("."), listOf("004_jetbrains"), javaClass.classLoader)
    val button = FilterButton(showText = true).apply { text.set("Button"); tooltip.set("Tip") }
    var clicks = 0
    button.onClick.advise(Lifetime.Eternal) { clicks++ }
    @Suppress("UNCHECKED_CAST")
    val action: AnAction = (ViewBinders.find(button) as IActionOwner<FilterButton>).getAction(Lifetime.Eternal, button)
    // The button is disabled before the event is built and updated, so the expected presentation
    // string must say disabled.
    button.enabled.set(false)
    val event = HostActions.event(action, null).also(action::update)
    assertEquals("\"Button\" disabled description=\"Tip\"", event.presentation.toString())
    action.actionPerformed(event)
    assertEquals(1, clicks)
    assertTrue(action.displayTextInToolbar())
  }
}
