// Stand-in for the host's execution environments (com.intellij.execution.runners): written from the plug-in's calls alone.
package com.intellij.execution.runners

import com.intellij.execution.ExecutionException
import com.intellij.execution.Executor
import com.intellij.execution.ProgramRunnerUtil
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunProfileState
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase

class ExecutionEnvironment(
    val executor: Executor,
    val runner: ProgramRunner<*>,
    val runProfile: RunProfile,
    val project: Project,
    val dataContext: DataContext?
) : UserDataHolderBase() {
    val state: RunProfileState? get() = runProfile.getState(executor, this)

    /** Each environment is a run of its own. */
    val executionId: Long = nextExecutionId.incrementAndGet()

    private companion object {
        // Ids come from this counter when the environment is built and never change after, where
        // the host's environment gets its id through assignNewExecutionId.
        val nextExecutionId = java.util.concurrent.atomic.AtomicLong()
    }
}

class ExecutionEnvironmentBuilder(private val project: Project, private val executor: Executor, private val runProfile: RunProfile) {
    private var dataContext: DataContext? = null

    fun dataContext(dataContext: DataContext?) = apply { this.dataContext = dataContext }

    /**
     * Returns the builder unchanged, where the host's sets the project's active execution target.
     */
    fun activeTarget() = this

    /** Fails as the host does when no registered runner can run the profile with the executor. */
    fun build(): ExecutionEnvironment {
        val runner = ProgramRunnerUtil.getRunner(executor.id, runProfile)
            ?: throw ExecutionException("no runner can run '${runProfile.name}' with executor ${executor.id}")
        return ExecutionEnvironment(executor, runner, runProfile, project, dataContext)
    }

    companion object {
        @JvmStatic
        fun create(project: Project, executor: Executor, runProfile: RunProfile) = ExecutionEnvironmentBuilder(project, executor, runProfile)

        @JvmStatic
        fun createOrNull(executor: Executor, settings: RunnerAndConfigurationSettings): ExecutionEnvironmentBuilder? =
            if (ProgramRunnerUtil.getRunner(executor.id, settings.configuration) == null) null
            else ExecutionEnvironmentBuilder(settings.configuration.project, executor, settings.configuration)
    }
}
