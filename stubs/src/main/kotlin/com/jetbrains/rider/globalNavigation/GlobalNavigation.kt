// Stand-in for the host's go-to searches (com.jetbrains.rider.globalNavigation): written from the plug-in's calls alone.
// A session is bound to its owner (a search's contributor) until the search closes it (unbind); a session that is
// prolonged stays open until the disposable it was prolonged with is disposed.
package com.jetbrains.rider.globalNavigation

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.ide.model.GotoKindEnumKey
import com.jetbrains.rd.ide.model.GotoRequest
import com.jetbrains.rd.ide.model.GotoSessionKey
import com.jetbrains.rd.ide.model.SearchItemData
import com.jetbrains.rd.ide.model.searchPopupModel
import com.jetbrains.rdclient.gotoType.ProtocolNavigationItem
import com.jetbrains.rider.projectView.solution
import java.awt.Component
import javax.swing.JLabel
import javax.swing.JList

class RdDotnetGotoService(private val project: Project) {
    inner class GotoSession(val key: GotoSessionKey) {
        private val cached = ArrayList<SearchItemData>()
        var prolonged = 0
        var unbound = false

        /** Asks the back end for the items that match, keeps them, and gives their names, each once. */
        fun requestNamesBlockingAndCacheGotoResults(pattern: String, everywhere: Boolean): List<String> {
            cached.clear()
            cached.addAll(model.requestItems.start(GotoRequest(key, pattern, everywhere)).result())
            return cached.map { it.name }.distinct()
        }

        /** Feeds the kept items of that name, until the processor returns false. */
        fun processBoundItemsWithNavItemsCacheLock(project: Project, name: String, processor: (Any) -> Boolean) {
            for (item in cached.filter { it.name == name }) if (!processor(ProtocolNavigationItem(key, model, item))) return
        }
    }

    private val model get() = project.solution.searchPopupModel
    private val bound = LinkedHashMap<Pair<Any, GotoKindEnumKey>, GotoSession>()
    private var lastId = 0

    fun getOrBindGotoSession(owner: Any, kind: GotoKindEnumKey): GotoSession =
        bound.getOrPut(owner to kind) { GotoSession(GotoSessionKey(++lastId, kind.kind)) }

    /** Keeps the bound session with that key open until the disposable is disposed; false when none is bound. */
    fun tryProlongSessionByKeyIfCurrentlyBound(disposable: Disposable, key: GotoSessionKey): Boolean {
        val session = bound.values.firstOrNull { it.key == key } ?: return false
        session.prolonged++
        Disposer.register(disposable, object : Disposable {
            override fun dispose() {
                session.prolonged--
                closeIfDone(session)
            }
        })
        return true
    }

    /** The search that owned the sessions is closed: they close, except those prolonged, which close later. */
    fun unbind(owner: Any) {
        bound.filterKeys { it.first === owner }.values.forEach { session ->
            session.unbound = true
            closeIfDone(session)
        }
    }

    private fun closeIfDone(session: GotoSession) {
        if (session.unbound && session.prolonged == 0) {
            bound.values.remove(session)
            model.sessionClosed.fire(session.key)
        }
    }

    companion object {
        fun getInstance(project: Project): RdDotnetGotoService = project.getService(RdDotnetGotoService::class.java)
    }
}

/** Draws a go-to item as its name. */
class RiderSearchEverywhereClassifier {
    fun getListCellRendererComponent(list: JList<*>, value: Any, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component =
        JLabel((value as? ProtocolNavigationItem)?.searchItemData?.name ?: value.toString())
}
