// Stand-in for the host's UI DSL (com.intellij.ui.dsl.builder): written from the plug-in's calls alone.
// A panel stacks its rows; a row lines up its cells; a row that is not resizable keeps its preferred height.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.components.ActionLink
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.event.ActionEvent
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel

sealed interface Align

enum class AlignX : Align { CENTER }

enum class AlignY : Align { CENTER }

private fun JComponent.align(align: Align) = when (align) {
    AlignX.CENTER -> alignmentX = Component.CENTER_ALIGNMENT
    AlignY.CENTER -> alignmentY = Component.CENTER_ALIGNMENT
}

fun panel(init: Panel.() -> Unit): DialogPanel = DialogPanel().also { Panel(it).init() }

class Panel internal constructor(val component: JPanel) {
    fun row(init: Row.() -> Unit): Row = Row().also {
        it.init()
        component.add(it.component)
    }

    fun align(align: Align): Panel = also { component.align(align) }
}

class Row internal constructor() {
    private var resizable = false

    internal val component: JPanel = object : JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)) {
        override fun getMaximumSize(): Dimension = if (resizable) super.getMaximumSize() else Dimension(Int.MAX_VALUE, preferredSize.height)
    }.apply { isOpaque = false }

    fun panel(init: Panel.() -> Unit): Panel {
        val inner = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            isOpaque = false
        }
        component.add(inner)
        return Panel(inner).also { it.init() }
    }

    /** The row takes the height that the panel has to spare. */
    fun resizableRow(): Row = also { resizable = true }

    fun <T : JComponent> cell(component: T): Cell<T> = Cell(this, component).also { this.component.add(component) }

    fun link(text: String, action: (ActionEvent) -> Unit): Cell<ActionLink> = cell(ActionLink(text, action))

    fun button(text: String, action: (ActionEvent) -> Unit): Cell<JButton> = cell(JButton(text).apply { addActionListener { action(it) } })

    internal fun center() {
        (component.layout as FlowLayout).alignment = FlowLayout.CENTER
    }
}

class Cell<out T : JComponent> internal constructor(private val row: Row, val component: T) {
    /** Centred horizontally, the cell centres its row; centred vertically, it keeps the middle of the row. */
    fun align(align: Align): Cell<T> = also {
        if (align == AlignX.CENTER) row.center()
        component.align(align)
    }

    fun customize(gaps: UnscaledGaps): Cell<T> = also {
        component.border = BorderFactory.createEmptyBorder(gaps.top, gaps.left, gaps.bottom, gaps.right)
    }

    fun applyToComponent(action: T.() -> Unit): Cell<T> = also { component.action() }
}
