package com.jetbrains.dotTrace.ai.junie

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project

/** Whether profiling for the AI agent starts on its own in the project; the status bar widget shows it and switches it. */
@Service(Service.Level.PROJECT)
class AutoProfilingSettings {
    class State {
        var enabled: Boolean = false
    }

    val state = State()

    companion object {
        @JvmStatic
        fun getInstance(project: Project): AutoProfilingSettings = project.getService(AutoProfilingSettings::class.java)
    }
}
