// Stand-in for the host's AI agent (com.intellij.ml.llm.matterhorn.agent): written from the plug-in's calls alone.
// There is no language model here: the agent passes the task, as a simple request, to each tool action it is given,
// in order, and answers with what they answered (or with the reason an action refused the request).
package com.intellij.ml.llm.matterhorn.agent

import com.intellij.ml.llm.matterhorn.agent.actions.BaseToolTextAgentAction
import com.intellij.ml.llm.matterhorn.agent.actions.SimpleActionRequest
import com.intellij.ml.llm.matterhorn.agent.util.ExecutionAgentContext
import com.intellij.openapi.project.Project
import com.intellij.standin.Host

class TextAgentService(private val project: Project) {
    suspend fun run(task: String, actions: List<BaseToolTextAgentAction>): String {
        Host.print("[agent] task with ${actions.size} tools: ${task.trim().lines().firstOrNull().orEmpty()}")
        val context = ExecutionAgentContext(project, task)
        val answers = ArrayList<String>()
        for (action in actions) {
            val request = SimpleActionRequest(action.name, task)
            val answer = action.reviewActionRequest(request, context) ?: action.execute(request, context).orEmpty()
            Host.print("[agent] ${action.name}: $answer")
            answers.add("${action.name}: $answer")
        }
        return answers.joinToString("\n")
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): TextAgentService = project.getService(TextAgentService::class.java)
    }
}
