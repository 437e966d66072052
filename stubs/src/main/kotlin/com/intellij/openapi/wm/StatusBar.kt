// Stand-in for the host's status bar (com.intellij.openapi.wm): written from the plug-in's calls alone.
// Each project frame has one: it holds the widgets of the registered factories and prints each widget's icon and
// tooltip when it is added and when it is updated.
package com.intellij.openapi.wm

import com.intellij.ide.DataManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.disposeWithLifetimes
import com.intellij.standin.Host
import com.intellij.standin.ProjectImpl
import com.intellij.standin.Starters

interface StatusBar {
    fun updateWidget(id: String)
}

class StandInStatusBar private constructor() : StatusBar {
    private val widgets = LinkedHashMap<String, StatusBarWidget>()

    override fun updateWidget(id: String) {
        widgets[id]?.let(::show)
    }

    private fun show(widget: StatusBarWidget) {
        val presentation = widget.getPresentation()
        val icon = (presentation as? StatusBarWidget.IconPresentation)?.getIcon()?.let { " icon=$it" } ?: ""
        Host.print("[status bar] ${widget.ID()}:$icon tooltip=${presentation?.getTooltipText()}")
    }

    companion object {
        /** The project's frame opens with its status bar, which takes the focus; a widget that fails is left out. */
        fun open(project: ProjectImpl) {
            val statusBar = StandInStatusBar()
            DataManager.getInstance().focusedProject = project
            for (registration in Host.registrations("com.intellij.statusBarWidgetFactory")) try {
                val factory = registration.instantiate() as StatusBarWidgetFactory
                if (!factory.isAvailable(project)) continue
                val widget = factory.createWidget(project)
                widget.install(statusBar)
                statusBar.widgets[widget.ID()] = widget
                statusBar.show(widget)
            } catch (e: Throwable) {
                Host.print("[status bar] widget ${registration.attribute("id") ?: registration.className} failed: ${Starters.failure(e)}")
            }
            project.lifetime.onTermination { statusBar.widgets.values.forEach(::disposeWithLifetimes) }
        }
    }
}
