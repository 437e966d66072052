package com.jetbrains.dotTrace

import com.intellij.ui.PopupHandler
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.ListTableModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IOptProperty
import java.awt.Dimension
import javax.swing.ListSelectionModel
import javax.swing.table.TableCellRenderer

/**
 * The table of a back-end list: named by the back-end control [enclosingControlId], with the back end's action group
 * [resharperGroupId] as the context menu of its rows for as long as [lifetime] lives. The list is filtered by the
 * back end, so [filterBySolution] needs nothing of the table.
 */
fun <T> createSnapshotListTable(
    lifetime: Lifetime,
    model: ListTableModel<T>,
    enclosingControlId: String,
    resharperGroupId: String,
    @Suppress("UNUSED_PARAMETER") filterBySolution: IOptProperty<Boolean>
): SnapshotListTable<T> = SnapshotListTable(model).apply {
    name = enclosingControlId
    setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
    val popup = PopupHandler.installPopupMenu(this, resharperGroupId, enclosingControlId)
    lifetime.onTermination { removeMouseListener(popup) }
}

/** A table whose cells are drawn by the renderers their columns give for their rows. */
class SnapshotListTable<T>(private val items: ListTableModel<T>) : javax.swing.JTable(items) {
    @Suppress("UNCHECKED_CAST")
    override fun getCellRenderer(row: Int, column: Int): TableCellRenderer =
        (items.columnInfos[convertColumnIndexToModel(column)] as com.intellij.util.ui.ColumnInfo<T, *>)
            .getRenderer(items.getItem(convertRowIndexToModel(row))) ?: super.getCellRenderer(row, column)

    /**
     * The unnamed columns before the last hold icons and keep an icon's width; the named ones share the rest of
     * [size]'s width evenly, and the last, unnamed one only fills what the table grows by.
     */
    fun recalculateColumnSizes(size: Dimension) {
        val iconWidth = JBUI.scale(ICON_COLUMN_WIDTH)
        val named = (0 until columnCount).filter { getColumnName(it).isNotEmpty() }
        val icons = (0 until columnCount - 1).filter { it !in named }
        val share = ((size.width - icons.size * iconWidth) / named.size.coerceAtLeast(1)).coerceAtLeast(iconWidth)
        for (column in 0 until columnCount) {
            columnModel.getColumn(column).preferredWidth = when (column) {
                in named -> share
                in icons -> iconWidth
                else -> 0
            }
        }
    }

    companion object {
        const val ICON_COLUMN_WIDTH = 24
    }
}
