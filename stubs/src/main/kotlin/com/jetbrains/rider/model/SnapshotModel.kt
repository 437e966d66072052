// Stand-in for the back end's side of the wire (com.jetbrains.rider.model): written from the plug-in's calls alone.
// The snapshot list, the filter buttons of the views and the flame graph trees that the back end sends.
package com.jetbrains.rider.model

import com.jetbrains.ide.model.uiautomation.SortKey
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.ISignal
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableList

/** One row of the snapshot list, with its texts formatted by the back end. */
data class DotTraceSnapshotListItem(
    val path: String,
    val application: String,
    val snapshotType: String,
    val dateString: String,
    val sizeString: String,
    val isTemporary: Boolean,
    val fileDoesNotExist: Boolean
)

/**
 * The snapshot list: its rows in the back end's order, the order to show them in (view row -> row), the sort keys
 * the front end asks for and the filter on the current solution. The ids name the back-end control and the action
 * group of its rows.
 */
class DotTraceSnapshotsView(val enclosingControlId: String, val resharperGroupId: String) {
    val items = ViewableList<DotTraceSnapshotListItem>()
    val viewToModelMap: IProperty<List<Int>> = Property(emptyList())
    val sortKeys: IProperty<Array<SortKey>> = Property(emptyArray())
    val filterBySolution: IOptProperty<Boolean> = OptProperty()
}

/** A button of a view's filter bar. */
class FilterButton(val showText: Boolean) {
    val text: IProperty<String?> = Property(null)
    val tooltip: IProperty<String?> = Property(null)
    val icon: IProperty<IconModel?> = Property(null)
    val enabled: IProperty<Boolean> = Property(true)
    val onClick: ISignal<Unit> = Signal()
}

enum class Flags { SYSTEM }

/** A call of the flame graph: its parent's offset (-1 for the root) and its time. */
class FlameGraphTreeNode(val parentOffset: Int, val rawPayload: Long)

class FlameGraphNodeMetadata(
    val namespace: String,
    val methodSignature: String,
    val flags: Set<Flags>,
    val payload: String,
    val counts: String?
)

/** The calls of a flame graph, children before their parent (the root is the last), with their metadata at the same offsets. */
class FlameGraphTree(val nodes: List<FlameGraphTreeNode>, val metadata: List<FlameGraphNodeMetadata>)
