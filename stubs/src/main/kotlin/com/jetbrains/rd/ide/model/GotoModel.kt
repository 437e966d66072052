// Stand-in for the back end's side of the wire (com.jetbrains.rd.ide.model): written from the plug-in's calls alone.
// Go-to searches run on the back end, in sessions: the front end asks a session for the items that match a pattern,
// and tells the back end which item was chosen.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.RdCall
import com.jetbrains.rd.util.reactive.ISignal
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rider.model.Solution

/** What a go-to search looks for. */
enum class GotoKind { Snapshot }

data class GotoKindEnumKey(val kind: GotoKind)

/** A back-end session of go-to searches of one kind. */
data class GotoSessionKey(val id: Int, val kind: GotoKind)

/** An item that a session found: its name and where the back end keeps it. */
data class SearchItemData(val session: GotoSessionKey, val name: String, val location: String)

/** A search of the session for the pattern; everywhere also looks beyond the solution's own items. */
class GotoRequest(val session: GotoSessionKey, val pattern: String, val everywhere: Boolean)

/** The back end's search popup: the searches, the chosen items, and the sessions that the front end is done with. */
class SearchPopupModel {
    val requestItems = RdCall<GotoRequest, List<SearchItemData>>()
    val itemExecuted = RdCall<SearchItemData, Unit>()
    val sessionClosed: ISignal<GotoSessionKey> = Signal()
}

val Solution.searchPopupModel: SearchPopupModel get() = model(SearchPopupModel::class.java, ::SearchPopupModel)
