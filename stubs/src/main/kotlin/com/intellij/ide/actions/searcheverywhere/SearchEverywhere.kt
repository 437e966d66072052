// Stand-in for the host's Search Everywhere API (com.intellij.ide.actions.searcheverywhere): written from the plug-in's calls alone.
// A part registers <searchEverywhereContributor implementation="FACTORY"/>; the host's search (the start's search:TEXT
// step, com.intellij.standin.SearchEverywhere) creates a contributor from each factory and shows what they find.
package com.intellij.ide.actions.searcheverywhere

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.util.Processor
import javax.swing.ListCellRenderer

interface SearchEverywhereContributor<Item> {
    fun getSearchProviderId(): String
    fun getGroupName(): String
    fun getFullGroupName(): String
    fun getSortWeight(): Int
    fun showInFindResults(): Boolean

    /** Whether the contributor has a tab of its own; otherwise its items show only in the tab of all of them. */
    fun isShownInSeparateTab(): Boolean

    /** Feeds the items that match the pattern to the consumer, until it returns false. */
    fun fetchElements(pattern: String, progressIndicator: ProgressIndicator, consumer: Processor<in Item>)

    /** Opens the chosen item; true closes the search. */
    fun processSelectedItem(selected: Item, modifiers: Int, searchText: String): Boolean
    fun getElementsRenderer(): ListCellRenderer<in Item>

    /** The options shown on the contributor's tab; each calls onChanged when it changes the search. */
    fun getActions(onChanged: Runnable): List<AnAction>
}

interface SearchEverywhereContributorFactory<Item> {
    fun createContributor(initEvent: AnActionEvent): SearchEverywhereContributor<Item>
}

/** An option of a contributor's tab shown as a check box: performing it turns "everywhere" on or off. */
abstract class CheckBoxSearchEverywhereToggleAction(text: String) : AnAction(text) {
    abstract fun isEverywhere(): Boolean
    abstract fun setEverywhere(state: Boolean)

    override fun actionPerformed(e: AnActionEvent) = setEverywhere(!isEverywhere())
}
