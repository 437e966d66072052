// Stand-in for the host's table models (com.intellij.util.ui): written from the plug-in's calls alone.
package com.intellij.util.ui

import javax.swing.SortOrder
import javax.swing.border.EmptyBorder
import javax.swing.table.AbstractTableModel
import javax.swing.table.TableCellRenderer

/** A column of a [ListTableModel]: its name, the value it shows for an item and, if any, how it draws it. */
abstract class ColumnInfo<Item, Aspect>(val name: String) {
    abstract fun valueOf(item: Item): Aspect?

    open fun getRenderer(item: Item): TableCellRenderer? = null
}

/** A table over a list of items, one row each; the columns say what each cell shows. */
class ListTableModel<T>(
    val columnInfos: Array<out ColumnInfo<*, *>>,
    private val items: MutableList<T>,
    val sortedColumnIndex: Int,
    val sortOrder: SortOrder
) : AbstractTableModel() {
    val itemList: List<T> get() = items

    fun getItem(row: Int): T = items[row]

    fun insertRow(row: Int, item: T) {
        items.add(row, item)
        fireTableRowsInserted(row, row)
    }

    fun removeRow(row: Int) {
        items.removeAt(row)
        fireTableRowsDeleted(row, row)
    }

    override fun getRowCount() = items.size

    override fun getColumnCount() = columnInfos.size

    override fun getColumnName(column: Int) = columnInfos[column].name

    @Suppress("UNCHECKED_CAST")
    override fun getValueAt(row: Int, column: Int): Any? = (columnInfos[column] as ColumnInfo<T, *>).valueOf(items[row])
}

class JBEmptyBorder(offset: Int) : EmptyBorder(JBUI.scale(offset), JBUI.scale(offset), JBUI.scale(offset), JBUI.scale(offset))
