// Stand-in for the host's context menus (com.intellij.ui): written from the plug-in's calls alone.
// A popup trigger on the component updates the registered group's children and prints them, as a menu at the place.
package com.intellij.ui

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.standin.Host
import com.intellij.standin.HostActions
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseListener
import javax.swing.JComponent

object PopupHandler {
    @JvmStatic
    fun installPopupMenu(component: JComponent, groupId: String, place: String): MouseListener {
        val listener = object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) = show(e)
            override fun mouseReleased(e: MouseEvent) = show(e)

            private fun show(e: MouseEvent) {
                if (!e.isPopupTrigger) return
                val group = ActionManager.getInstance().getAction(groupId) as? ActionGroup
                    ?: return Host.print("[popup menu] $place: there is no group $groupId")
                Host.print("[popup menu] $place")
                group.getChildren(HostActions.event(group, null)).forEach { child ->
                    val event = HostActions.event(child, null)
                    child.update(event)
                    Host.print("  - ${event.presentation}")
                }
            }
        }
        component.addMouseListener(listener)
        return listener
    }
}
