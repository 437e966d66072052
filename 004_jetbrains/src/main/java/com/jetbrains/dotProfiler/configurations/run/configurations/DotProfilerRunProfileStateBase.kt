package com.jetbrains.dotProfiler.configurations.run.configurations

import com.intellij.execution.ExecutionException
import com.intellij.execution.ExecutionResult
import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.jetbrains.rd.framework.RdCall
import com.jetbrains.rider.model.ConfigurationView
import com.jetbrains.rider.model.DotProfilingConfigurationsHost
import com.jetbrains.rider.model.DotProfilingRequest
import com.jetbrains.rider.model.OsAndRuntime
import com.jetbrains.rider.run.configurations.RiderRunProfileState
import kotlinx.coroutines.coroutineScope

/**
 * What a run with profiling needs: the OS and runtime of the run configuration and the profiling configuration.
 */
class DotProfilerData(val osAndRuntime: OsAndRuntime, val configurationView: ConfigurationView)

private val dotProfilerDataKey = Key.create<DotProfilerData>("DotProfilerData")

fun ExecutionEnvironment.setDotProfilerData(data: DotProfilerData) = putUserData(dotProfilerDataKey, data)

fun ExecutionEnvironment.getDotProfilerData(): DotProfilerData? = getUserData(dotProfilerDataKey)

/** The result of a run that the host profiles without a process of the IDE's. */
private object NoProcessResult : ExecutionResult {
    override fun getExecutionConsole() = null
    override fun getProcessHandler() = null
}

/**
 * A state that the profiler runner runs asynchronously.
 */
interface IDotProfilerRunProfileState {
    suspend fun executeAsync(environment: ExecutionEnvironment): ExecutionResult?
}

/**
 * Base of the profilers' states: it shows the profiler's tool window, sends its request to the host, then runs
 * onSuccess.
 */
abstract class DotProfilerRunProfileStateBase : RunProfileState, IDotProfilerRunProfileState, RiderRunProfileState {
    val logger: Logger = Logger.getInstance(javaClass)

    /** Shows the tool window and calls back once it is shown; null goes on at once. */
    open val showToolWindow: ((Project, () -> Unit) -> Unit)? = null

    /** What the run gives once the host has taken the request: by default a run with no process of its own. */
    open val onSuccess: (ExecutionEnvironment) -> ExecutionResult = { NoProcessResult }

    abstract fun prepareProfileRequest(environment: ExecutionEnvironment): DotProfilingRequest

    /** The host's call that takes the request. */
    open fun call(host: DotProfilingConfigurationsHost): RdCall<DotProfilingRequest, Unit> = host.startProfiling

    override suspend fun executeAsync(environment: ExecutionEnvironment): ExecutionResult? = coroutineScope {
        DotProfilerRunProfileStateBaseExecuteAsync(this@DotProfilerRunProfileStateBase, environment)(this)
    }

    override fun execute(executor: Executor, runner: ProgramRunner<*>): ExecutionResult? =
        throw ExecutionException("${javaClass.simpleName} runs only through the profiler's runner")
}
