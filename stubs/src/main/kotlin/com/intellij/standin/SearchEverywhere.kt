// Stand-in for the host's Search Everywhere popup: written from the plug-in's calls alone.
// The start's search:TEXT step creates a contributor from each registered factory, prints each contributor's tab
// (its own, or the tab of all) with the items it finds and its options, then opens the item that a queued pick:
// answer names. Closing the search unbinds the go-to sessions that its contributors bound.
package com.intellij.standin

import com.intellij.ide.actions.searcheverywhere.SearchEverywhereContributor
import com.intellij.ide.actions.searcheverywhere.SearchEverywhereContributorFactory
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.util.Processor
import com.jetbrains.rider.globalNavigation.RdDotnetGotoService
import javax.swing.JLabel
import javax.swing.JList

object SearchEverywhere {
    const val EP_NAME = "com.intellij.searchEverywhereContributor"

    private class Found(val contributor: SearchEverywhereContributor<Any>, val item: Any, val text: String)

    fun search(project: ProjectImpl, pattern: String) {
        Host.print("> search everywhere '$pattern'")
        val event = AnActionEvent(HostActions.dataContext(project), Presentation(), "SearchEverywhere")
        val contributors = Host.registrations(EP_NAME).mapNotNull { registration ->
            try {
                @Suppress("UNCHECKED_CAST")
                (registration.instantiate() as SearchEverywhereContributorFactory<Any>).createContributor(event)
            } catch (e: Throwable) {
                Host.print("[log error] search everywhere: ${registration.className} failed: ${Host.describe(e)}")
                null
            }
        }.sortedBy { it.getSortWeight() }
        val found = ArrayList<Found>()
        for (contributor in contributors) {
            Host.print("  tab ${if (contributor.isShownInSeparateTab()) contributor.getGroupName() else "All"}: ${contributor.getFullGroupName()}")
            contributor.getActions { }.forEach { Host.print("    option: ${it.templatePresentation.text}") }
            val items = ArrayList<Any>()
            contributor.fetchElements(pattern, ProgressIndicator(), Processor { items.add(it) })
            val renderer = contributor.getElementsRenderer()
            val list = JList(items.toTypedArray())
            items.forEachIndexed { index, item ->
                val shown = renderer.getListCellRendererComponent(list, item, index, false, false)
                val text = (shown as? JLabel)?.text ?: shown.toString()
                Host.print("    - $text")
                found.add(Found(contributor, item, text))
            }
        }
        val answer = Host.takeAnswer("pick")
        val chosen = answer?.let { Host.choose(found, it) { entry -> entry.text } }
        when {
            answer == null -> Host.print("[search everywhere] closed without a choice")
            chosen == null -> Host.print("[search everywhere] nothing found matches '$answer'")
            else -> {
                Host.print("[search everywhere] chose: ${chosen.text}")
                chosen.contributor.processSelectedItem(chosen.item, 0, pattern)
            }
        }
        contributors.forEach { RdDotnetGotoService.getInstance(project).unbind(it) }
    }
}
