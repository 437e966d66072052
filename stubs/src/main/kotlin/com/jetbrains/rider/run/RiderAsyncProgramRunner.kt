// Stand-in for the host's asynchronous runners (com.jetbrains.rider.run): written from the plug-in's calls alone.
// execute() asks the run profile for its state and runs executeAsync in a coroutine of the project's lifetime.
package com.jetbrains.rider.run

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.configurations.RunnerSettings
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.standin.Host
import com.intellij.standin.ProjectImpl

abstract class RiderAsyncProgramRunner<S : RunnerSettings> : ProgramRunner<S> {
    override fun getRunnerId(): String = javaClass.simpleName

    abstract suspend fun executeAsync(environment: ExecutionEnvironment, state: RunProfileState): RunContentDescriptor?

    override fun execute(environment: ExecutionEnvironment) {
        val state = environment.state ?: return Host.print("[run] '${environment.runProfile.name}' has nothing to run with executor ${environment.executor.id}")
        Host.launch((environment.project as ProjectImpl).lifetime, Host.uiDispatcher) {
            try {
                val descriptor = executeAsync(environment, state)
                Host.print("[run] '${environment.runProfile.name}' started${descriptor?.let { ": ${it.displayName}" } ?: ""}")
            } catch (e: ExecutionException) {
                Host.print("[run] failed: ${e.message}")
            }
        }
    }
}

/** A state that wraps the state it runs for. */
interface IProxyProfileState {
    val originalState: RunProfileState?
}
