// Stand-in for the host's back-end list controls (com.jetbrains.rd.ui.bindable.views.listControl): written from the
// plug-in's calls alone. The back end sorts: the sorter sends the sort keys and shows rows in the order it sends back.
package com.jetbrains.rd.ui.bindable.views.listControl

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.util.ui.ListTableModel
import com.jetbrains.ide.model.uiautomation.SortKey as BackendSortKey
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import javax.swing.RowSorter
import javax.swing.SortOrder

/** A view model that shows as an action (in a toolbar) rather than as a component of its own. */
interface IActionOwner<T> {
    fun getAction(lifetime: Lifetime, viewModel: T): AnAction
}

/**
 * Rows are shown in the order of [viewToModelMap] (view row -> model row) while it covers every row, else in model
 * order. Clicking a sortable column sends the new keys through [sendSortKeys]: the column first, ascending, or the
 * other way when it already leads.
 */
class BackendRowSorter<T>(
    lifetime: Lifetime,
    private val model: ListTableModel<T>,
    private val columnIsSortable: Array<Boolean>,
    private val viewToModelMap: IPropertyView<List<Int>>,
    private val sendSortKeys: (Array<BackendSortKey>) -> Unit
) : RowSorter<ListTableModel<T>>() {
    private var keys: List<RowSorter.SortKey> = listOf(RowSorter.SortKey(model.sortedColumnIndex, model.sortOrder))

    init {
        viewToModelMap.change.advise(lifetime) { fireSortOrderChanged() }
    }

    private val map: List<Int>? get() = viewToModelMap.value.takeIf { it.size == model.rowCount }

    override fun getModel() = model

    override fun toggleSortOrder(column: Int) {
        if (!columnIsSortable[column]) return
        val first = keys.firstOrNull()
        val order = if (first?.column == column && first.sortOrder == SortOrder.ASCENDING) SortOrder.DESCENDING else SortOrder.ASCENDING
        sortKeys = listOf(RowSorter.SortKey(column, order)) + keys.filter { it.column != column }
    }

    override fun convertRowIndexToModel(index: Int): Int = map?.get(index) ?: index

    override fun convertRowIndexToView(index: Int): Int = map?.indexOf(index) ?: index

    override fun setSortKeys(keys: List<RowSorter.SortKey>?) {
        this.keys = keys.orEmpty()
        sendSortKeys(this.keys.map { BackendSortKey(it.column, it.sortOrder == SortOrder.ASCENDING) }.toTypedArray())
        fireSortOrderChanged()
    }

    override fun getSortKeys(): List<RowSorter.SortKey> = keys

    override fun getViewRowCount() = model.rowCount

    override fun getModelRowCount() = model.rowCount

    override fun modelStructureChanged() {}

    override fun allRowsChanged() {}

    override fun rowsInserted(firstRow: Int, endRow: Int) {}

    override fun rowsDeleted(firstRow: Int, endRow: Int) {}

    override fun rowsUpdated(firstRow: Int, endRow: Int) {}

    override fun rowsUpdated(firstRow: Int, endRow: Int, column: Int) {}
}
