/*
 * Renders table cells whose value is a RichTextModel as a freshly bound RichTextView colored by
 * selection state, and hands every other value to the default label renderer.
 */
package com.jetbrains.dotTrace

import com.intellij.util.ui.UIUtil
import com.jetbrains.rd.ide.model.RichTextModel
import com.jetbrains.rdclient.util.idea.ui.toRichText
import com.jetbrains.rider.ui.bindableUi.RichTextView
import java.awt.Component
import javax.swing.JTable
import javax.swing.table.DefaultTableCellRenderer

class RichTextTableCellRenderer : DefaultTableCellRenderer() {
    override fun getTableCellRendererComponent(
        table: JTable?,
        value: Any?,
        isSelected: Boolean,
        isFocused: Boolean,
        row: Int,
        column: Int
    ): Component {
        // Null and any non-RichTextModel value take the default path.
        if (value !is RichTextModel) {
            return super.getTableCellRendererComponent(table, value, isSelected, isFocused, row, column) // Default
        }

        // The background is also passed into toRichText, so the converted text is built against
        // the same color the cell shows.
        val cellBackground = if (isSelected) UIUtil.getListSelectionBackground() else UIUtil.getListBackground()
        val cellForeground = if (isSelected) UIUtil.getListSelectionForeground() else UIUtil.getListForeground()

        // Bind model to rich text view
        val component = RichTextView().bind(value.toRichText(cellBackground))

        component.background = cellBackground
        component.foreground = cellForeground

        // Each call builds a new view.
        return component
    }
}
