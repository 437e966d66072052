package com.jetbrains.dotTrace

import com.intellij.util.ui.ColumnInfo
import java.awt.Component
import javax.swing.Icon
import javax.swing.JTable
import javax.swing.SwingConstants
import javax.swing.table.DefaultTableCellRenderer
import javax.swing.table.TableCellRenderer

/**
 * A column of the snapshot list: the value [valueSelector] picks from a row, drawn by [renderer] or else by a
 * [SnapshotTableCellRenderer] that [setUpSnapshotTableCellRenderer] adjusts once. A row that [isEnabledSelector]
 * turns down is drawn disabled, that is greyed: the callers pass whether the snapshot's file still exists.
 */
class SnapshotColumnInfo<T>(
    name: String,
    private val valueSelector: (T) -> Any?,
    setUpSnapshotTableCellRenderer: ((SnapshotTableCellRenderer) -> Unit)?,
    private val renderer: TableCellRenderer? = null,
    private val isEnabledSelector: ((T) -> Boolean)? = null
) : ColumnInfo<T, Any>(name) {
    private val textRenderer = SnapshotTableCellRenderer().also { setUpSnapshotTableCellRenderer?.invoke(it) }

    override fun valueOf(item: T): Any? = valueSelector(item)

    override fun getRenderer(item: T): TableCellRenderer =
        renderer ?: textRenderer.apply { shownEnabled = isEnabledSelector?.invoke(item) ?: true }

    companion object {
        fun <T> string(
            name: String,
            setUpSnapshotTableCellRenderer: ((SnapshotTableCellRenderer) -> Unit)? = null,
            isEnabledSelector: (T) -> Boolean,
            selectorForColoredText: (T) -> String
        ) = SnapshotColumnInfo(name, selectorForColoredText, setUpSnapshotTableCellRenderer, null, isEnabledSelector)
    }
}

/** Draws a cell's text, disabled (greyed) unless [shownEnabled]. */
class SnapshotTableCellRenderer : DefaultTableCellRenderer() {
    var shownEnabled = true

    override fun getTableCellRendererComponent(table: JTable, value: Any?, isSelected: Boolean, hasFocus: Boolean, row: Int, column: Int): Component =
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column).also { isEnabled = shownEnabled }
}

/** Draws [icon] with [tooltip] in the cells whose value is true, and nothing in the others. */
class IconCellRenderer(private val icon: Icon, private val tooltip: String) : DefaultTableCellRenderer() {
    init {
        horizontalAlignment = SwingConstants.CENTER
    }

    override fun getTableCellRendererComponent(table: JTable, value: Any?, isSelected: Boolean, hasFocus: Boolean, row: Int, column: Int): Component {
        super.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column)
        val shown = value == true
        setIcon(if (shown) icon else null)
        toolTipText = if (shown) tooltip else null
        return this
    }
}
