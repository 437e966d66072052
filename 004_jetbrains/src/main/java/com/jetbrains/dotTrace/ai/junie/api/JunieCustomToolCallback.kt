package com.jetbrains.dotTrace.ai.junie.api

/** Answers the agent's call of one of the profiler's custom tools: the tool's name and its arguments by parameter. */
fun interface JunieCustomToolCallback {
    fun callCustomTool(toolName: String, args: Map<String, String>): String
}
