// Stand-in for the host's action popup with a header (com.jetbrains.rider.ui.components.popup): written from the plug-in's calls alone.
// Showing it prints the header's texts and the group's actions; a queued pick: answer performs one, then it closes.
package com.jetbrains.rider.ui.components.popup

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Separator
import com.intellij.standin.Host
import com.intellij.ui.awt.RelativePoint
import java.awt.BorderLayout
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * Each non-separator child gets its own event, built on a copy of its template presentation and
 * updated before it is printed; the pick is matched against those updated texts, and onClosed runs
 * even when nothing matches.
 */
class PopupWithCustomHeader(
    private val group: ActionGroup,
    private val context: DataContext,
    private val header: JComponent,
    private val onClosed: () -> Unit,
    maxRowCount: Int,
    showNumbers: Boolean,
    showDisabledActions: Boolean,
    isPreselected: () -> Boolean,
) {
    val content: JComponent = JPanel(BorderLayout()).apply { add(header, BorderLayout.NORTH) }

    fun show(point: RelativePoint) {
        Host.print("[popup] ${header.components.filterIsInstance<JLabel>().joinToString(" / ") { it.text }} at $point")
        val entries = group.getChildren(event(group)).filter { it !is Separator }.map { action ->
            event(action).also { action.update(it); Host.print("  - ${it.presentation}") }.let { action to it }
        }
        val answer = Host.takeAnswer("pick")
        val chosen = answer?.let { Host.choose(entries, it) { (_, e) -> e.presentation.text.orEmpty() } }
        if (chosen == null) Host.print("[popup] closed without a choice") else {
            Host.print("[popup] chose: ${chosen.second.presentation.text}")
            chosen.first.actionPerformed(chosen.second)
        }
        onClosed()
    }

    private fun event(action: AnAction) = AnActionEvent(context, action.templatePresentation.copy(), "StatusBarPopup")

    companion object {
        /** A title over a subtitle. */
        @JvmStatic
        fun getHeader(title: String, subtitle: String): JComponent = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            add(JLabel(title))
            add(JLabel(subtitle))
        }
    }
}
