/*
 * Gives the status bar widget a popup with one action, which switches the project's auto profiling
 * setting.
 */
package com.jetbrains.dotTrace.ai.junie.view

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Toggleable
import com.jetbrains.dotTrace.ai.junie.AutoProfilingSettings

/** The status bar widget's popup: switches auto profiling, whose state the popup's subtitle shows. */
class DotTraceStatusBarActionGroup : DefaultActionGroup(AutoProfilingToggle()) {
    private class AutoProfilingToggle : AnAction("Auto Profiling"), Toggleable {
        override fun update(e: AnActionEvent) {
            // Disabled when there is no project, since the setting is held per project.
            e.presentation.isEnabled = e.project != null
        }

        override fun actionPerformed(e: AnActionEvent) {
            val state = AutoProfilingSettings.getInstance(e.project ?: return).state
            // Each press inverts the stored flag, so false becomes true and true becomes false.
            state.enabled = !state.enabled
        }
    }
}
