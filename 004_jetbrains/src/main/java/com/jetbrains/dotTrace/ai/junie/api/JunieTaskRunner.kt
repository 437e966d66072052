package com.jetbrains.dotTrace.ai.junie.api

import com.intellij.ml.llm.matterhorn.agent.TextAgentService
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.jetbrains.dotTrace.ai.junie.Prompts
import com.jetbrains.rider.model.dotTraceHost
import com.jetbrains.rider.projectView.solution
import kotlinx.coroutines.withTimeout
import kotlin.time.Duration.Companion.minutes

/** Runs a task with the AI agent in the project, offering it the profiler's tools for the snapshot opened there. */
@Service(Service.Level.PROJECT)
class JunieTaskRunner(private val project: Project) {
    /** The agent's answer to the task; the settings' callback answers the tools' calls. */
    suspend fun run(task: String, settings: JunieSettingsProvider): String {
        val prompts = Prompts(project.solution.dotTraceHost.openedSnapshotPath.value.orEmpty())
        val actions = CustomActionResolver.resolve(prompts, settings)
        return withTimeout(settings.getTaskTimeoutMinutes().minutes) {
            TextAgentService.getInstance(project).run(task, actions)
        }
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): JunieTaskRunner = project.getService(JunieTaskRunner::class.java)
    }
}
