// Stand-in for the host's popups and dialogs: written from the plug-in's calls alone.
// They print what they show and take their choice from the start's queued answers (pick:TEXT, button:TEXT).
package com.intellij.standin

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.popup.ListPopup
import com.intellij.openapi.ui.popup.ListPopupStep
import com.intellij.openapi.ui.popup.PopupStep
import java.awt.Component
import java.awt.Container
import java.awt.event.ActionEvent
import javax.swing.AbstractButton
import javax.swing.Action
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.text.JTextComponent

class StandInPopup(private val step: ListPopupStep<*>) : ListPopup {
    private val listeners = ArrayList<com.intellij.openapi.ui.popup.JBPopupListener>()

    override fun getListStep(): ListPopupStep<*> = step

    override fun addListener(listener: com.intellij.openapi.ui.popup.JBPopupListener) {
        listeners.add(listener)
    }

    /**
     * Unlike the host's popup, which shows itself and returns at once, telling its listeners only
     * when the user closes it later, this one takes its queued choice, acts on it and calls every
     * listener's onClosed before it returns.
     */
    override fun showInFocusCenter() = showAndClose()

    override fun showCenteredInCurrentWindow(project: Project) = showAndClose()

    private fun showAndClose() {
        val chosen = show(step)
        val event = com.intellij.openapi.ui.popup.LightweightWindowEvent(this, chosen)
        listeners.forEach { it.onClosed(event) }
    }

    /** True when an entry was chosen. */
    private fun <T> show(step: ListPopupStep<T>): Boolean {
        Host.print("[popup] ${step.title ?: ""}")
        val values = step.values
        values.forEach { value ->
            step.getSeparatorAbove(value)?.let { Host.print("  --- ${it.text}") }
            val icon = step.getIconFor(value)?.let { " icon=$it" } ?: ""
            Host.print("  - ${step.getTextFor(value)}$icon${if (step.hasSubstep(value)) " >" else ""}")
        }
        val answer = Host.takeAnswer("pick") ?: return false.also { Host.print("[popup] closed without a choice") }
        val chosen = Host.choose(values, answer) { step.getTextFor(it) } ?: return false.also { Host.print("[popup] no entry matches '$answer'") }
        Host.print("[popup] chose: ${step.getTextFor(chosen)}")
        val next: PopupStep<*>? = step.onChosen(chosen, true)
        // A substep is walked within the same call, where the host would open it as a nested
        // popup.
        if (next is ListPopupStep<*>) return show(next)
        step.finalRunnable?.let(Host::invokeLater)
        return true
    }
}

object StandInDialog {
    @JvmStatic
    fun run(dialog: DialogWrapper, center: JComponent?, actions: Array<Action>) {
        Host.print("[dialog] ${dialog.title}")
        center?.let { printTree(it) }
        val answer = Host.takeAnswer("button")
        val names = actions.map { it.getValue(Action.NAME)?.toString().orEmpty().replace("&", "") }
        Host.print("  buttons: ${names.joinToString(", ")}")
        val index = if (answer == null) -1 else names.indexOfFirst { it.equals(answer, ignoreCase = true) }
        if (index < 0) {
            Host.print("[dialog] cancelled")
            dialog.doCancelAction()
            return
        }
        Host.print("[dialog] pressed ${names[index]}")
        actions[index].actionPerformed(ActionEvent(dialog, ActionEvent.ACTION_PERFORMED, names[index]))
    }

    /** Prints labels, texts and lists; a list takes a queued pick: answer as its selection. */
    private fun printTree(component: Component) {
        when (component) {
            is JLabel -> Host.print("  ${component.text}")
            is AbstractButton -> if (!component.text.isNullOrEmpty()) Host.print("  [${if (component.isSelected) "x" else " "}] ${component.text}")
            is JTextComponent -> Host.print("  ${component.name ?: "text"}: ${component.text}")
            is JList<*> -> {
                val model = component.model
                Host.takeAnswer("pick")?.let { answer ->
                    val index = Host.choose((0 until model.size).toList(), answer) { model.getElementAt(it).toString() }
                    if (index == null) Host.print("  no entry matches '$answer'") else component.selectedIndex = index
                }
                (0 until model.size).forEach { Host.print("  ${if (component.selectedIndex == it) "*" else "-"} ${model.getElementAt(it)}") }
            }
        }
        if (component is Container && component !is JList<*>) component.components.forEach(::printTree)
    }
}
