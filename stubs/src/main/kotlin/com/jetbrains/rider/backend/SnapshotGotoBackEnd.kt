// Stand-in for the back end's go-to search over snapshots: written from the plug-in's calls alone. It finds the
// <snapshot path=".." solution=".."/> elements of project.xml (those of this solution, or of every solution when the
// search is everywhere) whose file name contains the pattern, whatever the case, and opens the chosen one in the
// profiler's model while the session that found it is open; it tells, instead, why it cannot open one.
package com.jetbrains.rider.backend

import com.intellij.standin.Host
import com.intellij.standin.ProjectImpl
import com.intellij.standin.children
import com.jetbrains.rd.ide.model.GotoKind
import com.jetbrains.rd.ide.model.GotoSessionKey
import com.jetbrains.rd.ide.model.SearchItemData
import com.jetbrains.rd.ide.model.searchPopupModel
import com.jetbrains.rider.model.dotTraceHost
import org.w3c.dom.Element
import java.io.File

class SnapshotGotoBackEnd(project: ProjectImpl, file: Element) {
    val requests = ArrayList<String>()
    private val closed = HashSet<GotoSessionKey>()

    private val snapshots = file.children("snapshot").map { element ->
        val path = File(element.getAttribute("path")).let { if (it.isAbsolute) it else File(project.dir, it.path) }
        path to element.getAttribute("solution").ifEmpty { project.name }
    }

    init {
        val model = project.solution.searchPopupModel
        model.requestItems.set { request ->
            if (request.session.kind != GotoKind.Snapshot) return@set emptyList()
            snapshots.filter { (path, solution) -> (request.everywhere || solution == project.name) && path.name.contains(request.pattern, ignoreCase = true) }
                .map { (path, _) -> SearchItemData(request.session, path.name, path.path) }
                .also { record("go to snapshot '${request.pattern}'${if (request.everywhere) " everywhere" else ""}: ${it.size} found") }
        }
        model.itemExecuted.set { item ->
            when {
                item.session in closed -> record("cannot open snapshot ${item.location}: its go-to session ${item.session.id} is closed")
                !File(item.location).isFile -> record("cannot open snapshot ${item.location}: there is no such file")
                else -> {
                    record("open snapshot ${item.location}")
                    project.solution.dotTraceHost.openedSnapshotPath.set(item.location)
                }
            }
        }
        model.sessionClosed.advise(project.lifetime) {
            closed.add(it)
            record("go-to session ${it.id} closed")
        }
    }

    private fun record(request: String) {
        requests.add(request)
        Host.print("[back end] $request")
    }
}
