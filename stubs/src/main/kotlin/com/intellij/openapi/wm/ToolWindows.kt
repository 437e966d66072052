// Stand-in for the host's tool windows (com.intellij.openapi.wm): written from the plug-in's calls alone.
// Tool windows are the ones the loaded descriptors register; showing one prints it and runs the callback.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import com.intellij.standin.Host
import com.intellij.standin.ProjectImpl
import com.intellij.ui.content.ContentManager
import javax.swing.Icon

object ToolWindowId {
    const val RUN = "Run"
}

interface ToolWindowFactory {
    fun createToolWindowContent(project: Project, toolWindow: ToolWindow)
    fun init(toolWindow: ToolWindow) {}
    fun shouldBeAvailable(project: Project): Boolean = true
}

class ToolWindow(val id: String, val project: Project, icon: Icon?) {
    val contentManager = ContentManager()

    var icon: Icon? = icon
        private set

    var isVisible = false
        private set

    var isAvailable = true

    fun setIcon(icon: Icon) {
        if (this.icon.toString() != icon.toString()) Host.print("[tool window $id] icon $icon")
        this.icon = icon
    }

    fun show(onShown: Runnable? = null) {
        isVisible = true
        Host.print("[tool window $id] shown")
        onShown?.run()
    }

    fun activate(onActivated: Runnable?) = show(onActivated)

    fun hide() {
        isVisible = false
    }
}

class ToolWindowManager(private val project: ProjectImpl) {
    fun getToolWindow(id: String?): ToolWindow? = project.toolWindows[id]

    companion object {
        @JvmStatic
        fun getInstance(project: Project): ToolWindowManager = ToolWindowManager(project as ProjectImpl)
    }
}
