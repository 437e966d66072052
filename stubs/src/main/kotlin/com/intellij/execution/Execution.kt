// Stand-in for the host's run machinery (com.intellij.execution): written from the plug-in's calls alone.
// The run manager holds the project's run configurations; a run goes to the first registered runner that can run it.
package com.intellij.execution

import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ExecutionEnvironmentBuilder
import com.intellij.execution.runners.ProgramRunner
import com.intellij.openapi.project.Project
import com.intellij.standin.Host
import com.intellij.standin.ProjectImpl
import com.intellij.util.messages.Topic

interface RunnerAndConfigurationSettings {
    val configuration: RunConfiguration
    val name: String

    /** The configuration's kind and name, which no other configuration of the project shares. */
    val uniqueID: String get() = "${configuration.javaClass.simpleName}.$name"
}

interface RunManagerListener {
    fun runConfigurationSelected(settings: RunnerAndConfigurationSettings?) {}
    fun runConfigurationChanged(settings: RunnerAndConfigurationSettings) {}
    fun runConfigurationChanged(settings: RunnerAndConfigurationSettings, existingId: String?) {}
    fun runConfigurationAdded(settings: RunnerAndConfigurationSettings) {}
    fun runConfigurationRemoved(settings: RunnerAndConfigurationSettings) {}
    fun stateLoaded(runManager: RunManager, isFirstLoadState: Boolean) {}

    companion object {
        @JvmField
        val TOPIC = Topic("RunManager changes", RunManagerListener::class.java)
    }
}

abstract class RunManager {
    abstract val allSettings: List<RunnerAndConfigurationSettings>
    abstract var selectedConfiguration: RunnerAndConfigurationSettings?
    abstract fun refreshUsagesList(profile: RunProfile)

    companion object {
        // Any project that is not a ProjectImpl fails the cast here, whereas the platform returns
        // a per-project service for any project.
        @JvmStatic
        fun getInstance(project: Project): RunManager = (project as ProjectImpl).runManager
    }
}

object ProgramRunnerUtil {
    @JvmStatic
    fun getRunner(executorId: String, profile: RunProfile): ProgramRunner<*>? =
        ProgramRunner.PROGRAM_RUNNER_EP.extensionList.firstOrNull { it.canRun(executorId, profile) }

    @JvmStatic
    fun executeConfiguration(settings: RunnerAndConfigurationSettings, executor: Executor) {
        try {
            executeConfiguration(ExecutionEnvironmentBuilder.create(settings.configuration.project, executor, settings.configuration).build(), false, true)
        } catch (e: ExecutionException) {
            Host.print("[run] ${settings.name}: ${e.message}")
        }
    }

    /**
     * This stub ignores showSettings and assignNewId, while the platform may show the settings
     * first and give the environment a new id.
     */
    @JvmStatic
    fun executeConfiguration(environment: ExecutionEnvironment, showSettings: Boolean, assignNewId: Boolean) {
        Host.print("[run] '${environment.runProfile.name}' with executor ${environment.executor.id} by ${environment.runner.runnerId}")
        try {
            environment.runner.execute(environment)
        } catch (e: ExecutionException) {
            Host.print("[run] failed: ${e.message}")
        }
    }
}
