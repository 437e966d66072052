package com.jetbrains.dotTrace

import com.jetbrains.rdclient.util.idea.ui.toRichText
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
        if (value !is com.jetbrains.rd.ide.model.RichTextModel) {
            return super.getTableCellRendererComponent(table, value, isSelected, isFocused, row, column) // Default
        }

        val myBackground = if (isSelected) com.intellij.util.ui.UIUtil.getListSelectionBackground() else com.intellij.util.ui.UIUtil.getListBackground()
        val myForeground = if (isSelected) com.intellij.util.ui.UIUtil.getListSelectionForeground() else com.intellij.util.ui.UIUtil.getListForeground()

        // Bind model to rich text view
        val component = com.jetbrains.rider.ui.bindableUi.RichTextView().bind((value as com.jetbrains.rd.ide.model.RichTextModel).toRichText(myBackground))

        component.background = myBackground
        component.foreground = myForeground

        return component
    }
}
