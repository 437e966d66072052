// Stand-in for the host's action manager: written from the plug-in's calls alone.
// Performing an action updates it and prints its presentation; an enabled action is then performed, and a group
// lists its children and performs the one that a queued pick: answer names.
package com.intellij.standin

import com.intellij.execution.Executor
import com.intellij.execution.ProgramRunnerUtil
import com.intellij.execution.runToolbar.RunToolbarData
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry

object HostActions {
    fun register(id: String, action: AnAction) {
        Host.actions[id] = action
    }

    fun find(id: String): AnAction? = Host.actions[id]

    fun registerBuiltIns() {
        register("ShowRegistry", object : AnAction("Registry...") {
            override fun actionPerformed(e: AnActionEvent) = Registry.all().forEach { Host.print("[registry] $it") }
        })
        Executor.EXECUTOR_EXTENSION_NAME.extensionList.forEach { register(it.id, ExecutorAction(it)) }
    }

    /** The project, and the run toolbar's one slot ("main"), which shows the selected run configuration. */
    fun dataContext(project: Project?) = DataContext { id ->
        when (id) {
            "project" -> project
            "runToolbarData" -> (project as? ProjectImpl)?.let { RunToolbarData("main", it.runManager.selectedConfiguration, null) }
            else -> null
        }
    }

    fun event(action: AnAction, project: Project?) = AnActionEvent(dataContext(project), action.templatePresentation.copy(), "StandInHost")

    /** An action that fails is logged, as the host logs it, and the start goes on. */
    fun perform(project: Project?, id: String) {
        val action = find(id) ?: return Host.print("[action] there is no action $id")
        Host.print("> action $id")
        try {
            perform(project, action, "  ")
        } catch (e: Throwable) {
            Host.print("[log error] action $id failed: ${Host.describe(e)}")
        }
    }

    private fun perform(project: Project?, action: AnAction, indent: String) {
        val event = event(action, project)
        action.update(event)
        Host.print("${indent}update: ${event.presentation}")
        if (!event.presentation.isEnabledAndVisible) return Host.print("${indent}not performed")
        if (action !is ActionGroup) return action.actionPerformed(event)
        val children = action.getChildren(event).map { child ->
            if (child is Separator) Host.print("$indent  ---").let { null }
            else event(child, project).also { child.update(it); Host.print("$indent  - ${it.presentation}") }.let { child to it }
        }.filterNotNull()
        val answer = Host.takeAnswer("pick") ?: return Host.print("${indent}closed without a choice")
        val (chosen, _) = Host.choose(children, answer) { (_, childEvent) -> childEvent.presentation.text.orEmpty() }
            ?: return Host.print("${indent}no entry matches '$answer'")
        Host.print("${indent}chose: ${chosen.templatePresentation.text ?: answer}")
        perform(project, chosen, "$indent  ")
    }

    /** Runs the selected run configuration with the executor; hidden where the executor is not applicable. */
    private class ExecutorAction(private val executor: Executor) : AnAction(executor.startActionText) {
        override fun update(e: AnActionEvent) {
            val project = e.project
            val selected = project?.let { (it as ProjectImpl).runManager.selectedConfiguration }
            e.presentation.isVisible = project != null && executor.isApplicable(project)
            e.presentation.isEnabled = selected != null
            if (selected != null) e.presentation.text = executor.getStartActionText(selected.name)
        }

        override fun actionPerformed(e: AnActionEvent) {
            val settings = (e.project as ProjectImpl).runManager.selectedConfiguration ?: return
            ProgramRunnerUtil.executeConfiguration(settings, executor)
        }
    }
}
