package com.jetbrains.dotTrace.ai.junie.api

import com.jetbrains.dotTrace.ai.junie.SettingsProvider

/** What a task of the AI agent runs with: the callback that answers its custom tools, and how long it may take. */
class JunieSettingsProvider(private val customToolCallback: JunieCustomToolCallback) {
    fun getCustomToolCallback(): JunieCustomToolCallback = customToolCallback

    /** Minutes a task may run: from the environment (or the file that its path setting names), else 30. */
    fun getTaskTimeoutMinutes(): Long = SettingsProvider.envOrDefaultWithPath(TASK_TIMEOUT_SETTING, 30L)

    companion object {
        const val TASK_TIMEOUT_SETTING = "PROFILER_AI_TASK_TIMEOUT_MINUTES"
    }
}
