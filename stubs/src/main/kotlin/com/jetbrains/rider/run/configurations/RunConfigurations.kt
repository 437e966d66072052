// Stand-in for the host's .NET run configurations (com.jetbrains.rider.run.configurations): written from the plug-in's calls alone.
// A configuration's state comes from the host's own runner for the Run executor, and from the plug-ins'
// registered state factories (extension point com.intellij.rider.executorStateFactory) for other executors.
package com.jetbrains.rider.run.configurations

import com.intellij.execution.CantRunException
import com.intellij.execution.ExecutionResult
import com.intellij.execution.Executor
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.StandInIcon
import com.intellij.standin.Host
import com.jetbrains.rider.runtime.DotNetExecutable
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import javax.swing.Icon

interface AsyncRunConfiguration {
    fun getStateAsync(executor: Executor, environment: ExecutionEnvironment): Promise<RunProfileState?>
}

interface RiderRunProfileState

/** Gives the state for a plug-in's executor, or null when the executor is not its own. */
interface ExecutorStateFactory {
    fun createState(executor: Executor, environment: ExecutionEnvironment, executable: DotNetExecutable?): RunProfileState?

    companion object {
        @JvmField
        val EP_NAME = ExtensionPointName<ExecutorStateFactory>("com.intellij.rider.executorStateFactory")
    }
}

abstract class RiderRunConfiguration(private val name: String, private val project: Project, private val factory: ConfigurationFactory?) :
    RunConfiguration, AsyncRunConfiguration {
    override fun getName() = name
    override fun getProject() = project
    override fun getFactory() = factory
    override fun getIcon(): Icon = StandInIcon("AllIcons.RunConfigurations.Application")

    /** The executable to start; null for configurations that attach to a running program. */
    protected abstract fun executable(): DotNetExecutable?

    override fun getState(executor: Executor, environment: ExecutionEnvironment): RunProfileState? {
        if (executor is DefaultRunExecutor) return StartState(name, executable())
        return ExecutorStateFactory.EP_NAME.extensionList.firstNotNullOfOrNull { it.createState(executor, environment, executable()) }
    }

    override fun getStateAsync(executor: Executor, environment: ExecutionEnvironment): Promise<RunProfileState?> =
        AsyncPromise<RunProfileState?>().also { it.setResult(getState(executor, environment)) }

    private class StartState(val name: String, val executable: DotNetExecutable?) : RunProfileState, RiderRunProfileState {
        override fun execute(executor: Executor, runner: ProgramRunner<*>): ExecutionResult? {
            val target = executable ?: throw CantRunException("'$name' has nothing to start")
            Host.print("[run] '$name' starts ${target.exePath} ${target.programParameterString} (the stand-in starts no .NET process)")
            return null
        }
    }
}
