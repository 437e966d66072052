package com.jetbrains.dotTrace.ai.junie.api

import com.jetbrains.dotTrace.ai.junie.Prompts

/**
 * Resolves the profiler's custom tools for the agent: one action per tool that the prompts name, with its one
 * parameter, answered through the settings. The prompts describe the tools to the agent, so the actions carry no
 * texts of their own.
 */
data object CustomActionResolver {
    fun resolve(prompts: Prompts, settings: JunieSettingsProvider): List<CustomAgentAction> = listOf(
        prompts.dotTraceSnapshotTool to prompts.dotTraceSnapshotParam,
        prompts.dotTraceSubtreeTool to prompts.dotTraceSubtreeParam,
        prompts.dotTraceSourceTool to prompts.dotTraceSourceParam,
        prompts.answerTool to prompts.answerParam,
    ).map { (tool, parameter) -> CustomAgentAction(tool, "", mapOf(parameter to ""), settings) }
}
