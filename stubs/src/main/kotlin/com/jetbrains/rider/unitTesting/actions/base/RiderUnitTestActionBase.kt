// Stand-in for the host's unit-test action bases (com.jetbrains.rider.unitTesting.actions.base): written from the plug-in's calls alone.
package com.jetbrains.rider.unitTesting.actions.base

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.rider.unitTesting.RiderUnitTestHost
import com.jetbrains.rider.unitTesting.actions.targets.RiderUnitTestTarget

/**
 * A unit-test action of the editor and the explorers under the back end's action id [backendId]: it is offered while
 * its target's scope has tests, and hands the target to the unit-test host.
 */
abstract class RiderUnitTestAnActionBase(private val backendId: String) : AnAction() {
    abstract fun getTarget(): RiderUnitTestTarget

    override fun update(e: AnActionEvent) {
        val project = e.project
        e.presentation.isEnabledAndVisible = project != null && RiderUnitTestHost.getInstance(project).tests(getTarget().scope).isNotEmpty()
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        RiderUnitTestHost.getInstance(project).run(backendId, getTarget())
    }
}

/** The same, in the unit-test tool window; [availableInSearchField] offers it in the window's search field too. */
abstract class RiderUnitTestTwActionBase(backendId: String, val availableInSearchField: Boolean) : RiderUnitTestAnActionBase(backendId)
