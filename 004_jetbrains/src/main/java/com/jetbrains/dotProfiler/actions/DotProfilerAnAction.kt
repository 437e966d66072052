package com.jetbrains.dotProfiler.actions

import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.runToolbar.runToolbarData
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.dotProfiler.IntegrationLevel
import com.jetbrains.dotProfiler.RiderDotProfilingService

/**
 * Base of the profilers' actions.
 */
abstract class DotProfilerAnAction(text: String) : AnAction(text)

/**
 * Base of the profilers' choosers: a popup of the configurations for a run configuration, after the entries to edit
 * them.
 */
abstract class DotProfilerPopupActionGroup : ActionGroup() {
    init {
        isPopup = true
    }

    /** The run configuration the chooser is for: the one of the run toolbar's slot. */
    open fun getRunConfiguration(e: AnActionEvent): RunnerAndConfigurationSettings? = e.dataContext.runToolbarData()?.configuration

    open fun getEditConfigurations(e: AnActionEvent): Array<AnAction> = emptyArray()
}

/**
 * The gate of every profiler action: below full integration it hides the action and returns false.
 */
fun dotProfilerFullUpdate(event: AnActionEvent): Boolean {
    val full = RiderDotProfilingService.availability == IntegrationLevel.Full
    if (!full) event.presentation.isEnabledAndVisible = false
    return full
}

@JvmName("dotProfilerFullUpdateOf")
fun AnActionEvent.dotProfilerFullUpdate(): Boolean = dotProfilerFullUpdate(this)
