// Stand-in for the host's status bar widgets (com.intellij.openapi.wm): written from the plug-in's calls alone.
package com.intellij.openapi.wm

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.util.Consumer
import java.awt.event.MouseEvent
import javax.swing.Icon

interface StatusBarWidget : Disposable {
    fun ID(): String
    fun getPresentation(): WidgetPresentation?
    fun install(statusBar: StatusBar)

    interface WidgetPresentation {
        fun getTooltipText(): String?
        fun getClickConsumer(): Consumer<MouseEvent>?
    }

    interface IconPresentation : WidgetPresentation {
        fun getIcon(): Icon?
    }
}

/** Registered as <statusBarWidgetFactory implementation="..."/>: makes a project's widget. */
interface StatusBarWidgetFactory {
    fun getId(): String
    fun isAvailable(project: Project): Boolean
    fun createWidget(project: Project): StatusBarWidget
}
