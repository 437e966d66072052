// Stand-in for the profiling back end's snapshot list: written from the plug-in's calls alone. It serves the
// <snapshot path=".." application=".." type=".." date=".." size="BYTES" temporary="true" solution=".."/> elements of
// project.xml (a snapshot without solution belongs to this one) through the model: it checks each file, formats the
// sizes, narrows the list to this solution while the filter is on, and sorts by the keys it is sent. Its application
// filter offers the listed applications in a popup at the anchor it is clicked with, and narrows the list to the one chosen.
package com.jetbrains.rider.backend

import com.intellij.standin.Host
import com.intellij.standin.ProjectImpl
import com.intellij.standin.children
import com.jetbrains.rider.model.DotTraceSnapshotListItem
import com.jetbrains.rider.model.DotTraceSnapshotsView
import com.jetbrains.rider.model.dotTraceHost
import org.w3c.dom.Element
import java.io.File

class SnapshotBackEnd(project: ProjectImpl, file: Element) {
    private class Stored(val item: DotTraceSnapshotListItem, val solution: String, val bytes: Long)

    val requests = ArrayList<String>()
    val view = DotTraceSnapshotsView("SnapshotList", "SnapshotList.Rows")
    private val solutionName = project.name

    private val stored = file.children("snapshot").map { element ->
        val path = File(element.getAttribute("path")).let { if (it.isAbsolute) it else File(project.dir, it.path) }
        val bytes = element.getAttribute("size").ifEmpty { "0" }.toLong()
        Stored(DotTraceSnapshotListItem(path.path, element.getAttribute("application"), element.getAttribute("type"),
            element.getAttribute("date"), String.format(java.util.Locale.ROOT, "%.1f MB", bytes / 1048576.0), element.getAttribute("temporary") == "true",
            !path.isFile), element.getAttribute("solution").ifEmpty { solutionName }, bytes)
    }

    /** The list's columns as the back end sorts them: temporary, date, application, type, size, missing file. */
    private val columns: List<Comparator<Stored>> = listOf(
        compareBy { it.item.isTemporary }, compareBy { it.item.dateString }, compareBy { it.item.application },
        compareBy { it.item.snapshotType }, compareBy { it.bytes }, compareBy { it.item.fileDoesNotExist })

    private var shown = emptyList<Stored>()

    private val appliedApplication = com.jetbrains.rd.util.reactive.Property(com.jetbrains.rider.model.FilterValue(ALL, false))
    private val filterClicks = com.jetbrains.rd.util.reactive.Signal<com.jetbrains.rider.model.OnClick>()
    val applicationFilter = com.jetbrains.rider.model.EnumFilterButton("Application", appliedApplication,
        com.jetbrains.rd.util.reactive.Property("Shows the snapshots of one application"), true, com.jetbrains.rider.model.ProjectId(project), filterClicks)

    init {
        view.filterBySolution.set(false)
        view.filterBySolution.advise(project.lifetime) { publish(it) }
        view.sortKeys.change.advise(project.lifetime) { keys ->
            record("sort snapshot list by ${keys.joinToString { "column ${it.column} ${if (it.ascending) "ascending" else "descending"}" }}")
            sort()
        }
        project.solution.dotTraceHost.snapshotsView.set(view)
        filterClicks.advise(project.lifetime) { click ->
            val ref = click.ref ?: return@advise filterByApplication(ALL)
            val applications = listOf(ALL) + stored.map { it.item.application }.distinct()
            com.jetbrains.rider.services.popups.RiderPopupModelHost.getInstance(project).showPopup(ref, "Application", applications, ::filterByApplication)
        }
    }

    private fun filterByApplication(application: String) {
        appliedApplication.set(com.jetbrains.rider.model.FilterValue(application, application != ALL))
        publish(view.filterBySolution.valueOrNull == true)
    }

    private fun publish(bySolution: Boolean) {
        val application = appliedApplication.value.takeIf { it.isBold }?.text
        shown = stored.filter { (!bySolution || it.solution == solutionName) && (application == null || it.item.application == application) }
        while (view.items.isNotEmpty()) view.items.removeAt(view.items.size - 1)
        shown.forEach { view.items.add(it.item) }
        sort()
        record("snapshot list: ${shown.size} of ${stored.size} snapshots" + (if (bySolution) " (of solution $solutionName)" else "") +
            (if (application != null) " (of application $application)" else ""))
    }

    private fun sort() {
        val comparator = view.sortKeys.value.filter { it.column in columns.indices }
            .map { if (it.ascending) columns[it.column] else columns[it.column].reversed() }
            .fold(Comparator<Stored> { _, _ -> 0 }) { all, next -> all.thenComparing(next) }
        view.viewToModelMap.set(shown.indices.sortedWith { a, b -> comparator.compare(shown[a], shown[b]) })
    }

    private companion object {
        const val ALL = "All"
    }

    private fun record(request: String) {
        requests.add(request)
        Host.print("[back end] $request")
    }
}
