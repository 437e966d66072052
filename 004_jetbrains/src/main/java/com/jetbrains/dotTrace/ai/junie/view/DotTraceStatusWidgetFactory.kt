package com.jetbrains.dotTrace.ai.junie.view

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.StatusBarWidgetFactory

/** Puts the profiler's widget on a project's status bar unless it is suppressed. */
class DotTraceStatusWidgetFactory : StatusBarWidgetFactory {
    override fun getId(): String = DotTraceStatusWidget.ID

    override fun isAvailable(project: Project): Boolean = DotTraceStatusWidget.isActive()

    override fun createWidget(project: Project): StatusBarWidget = DotTraceStatusWidget(project)
}
