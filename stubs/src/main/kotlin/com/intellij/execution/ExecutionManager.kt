// Stand-in for the host's execution manager (com.intellij.execution): written from the plug-in's calls alone.
package com.intellij.execution

import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.project.Project

class ExecutionManager private constructor() {
    /** Runs the environment again from its start, with the runner it names. */
    fun restartRunProfile(environment: ExecutionEnvironment) = ProgramRunnerUtil.executeConfiguration(environment, false, true)

    companion object {
        private val instance = ExecutionManager()

        @JvmStatic
        fun getInstance(project: Project) = instance
    }
}
