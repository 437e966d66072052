// Stand-in for the host's AI agent context (com.intellij.ml.llm.matterhorn.agent.util): written from the plug-in's calls alone.
package com.intellij.ml.llm.matterhorn.agent.util

import com.intellij.openapi.project.Project

/** The project and the task an agent's action runs for. */
class ExecutionAgentContext(val project: Project, val task: String)
