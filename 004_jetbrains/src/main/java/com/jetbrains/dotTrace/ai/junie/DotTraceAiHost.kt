package com.jetbrains.dotTrace.ai.junie

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.jetbrains.rider.model.DotTraceAiToolCall
import com.jetbrains.rider.model.dotTraceHost
import com.jetbrains.rider.projectView.solution

/** The profiler's side of the AI agent in a project: the back end, which holds the snapshots, answers the tools' calls. */
@Service(Service.Level.PROJECT)
class DotTraceAiHost(private val project: Project) {
    fun handleToolCall(toolName: String, toolArgs: Map<String, String>): String =
        project.solution.dotTraceHost.aiToolCall.start(DotTraceAiToolCall(toolName, toolArgs)).result()

    companion object {
        @JvmStatic
        fun getInstance(project: Project): DotTraceAiHost = project.getService(DotTraceAiHost::class.java)
    }
}
