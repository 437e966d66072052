package com.jetbrains.dotProfiler.configurations

import com.intellij.execution.RunManager
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.RunProfile
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SystemInfo
import com.jetbrains.dotProfiler.DotAttachRunProfile
import com.jetbrains.dotProfiler.notSupported
import com.jetbrains.dotTrace.DotNetProfilingRunner
import com.jetbrains.rd.util.reactive.ISource
import com.jetbrains.rd.util.reactive.IViewableMap
import com.jetbrains.rd.util.reactive.ViewableMap
import com.jetbrains.rider.model.DotProfilingConfigurationsHost
import com.jetbrains.rider.model.Os
import com.jetbrains.rider.model.OsAndRuntime
import com.jetbrains.rider.model.Runtime
import com.jetbrains.rider.model.dotProfilingConfigurationsHost
import com.jetbrains.rider.projectView.solution

/**
 * The OS and runtime that each run configuration profiles on, worked out on first request and kept. A run
 * configuration that cannot be profiled gets OsAndRuntime.notSupported.
 */
@Service(Service.Level.PROJECT)
class RunConfigurationToOsAndRuntimeCacheService(private val project: Project) {
    private val cache = ViewableMap<RunConfiguration, OsAndRuntime>()

    /** Each entry as it is added or changed. */
    val updates: ISource<IViewableMap.Event<RunConfiguration, OsAndRuntime>> get() = cache.change

    operator fun get(configuration: RunConfiguration): OsAndRuntime? = cache[configuration] ?: compute(configuration)

    /** The same for the run configuration whose settings have the unique id; null when there is none. */
    operator fun get(uniqueId: String?): OsAndRuntime? =
        RunManager.getInstance(project).allSettings.firstOrNull { it.uniqueID == uniqueId }?.let { get(it.configuration) }

    fun getOrThrow(configuration: RunConfiguration): OsAndRuntime = get(configuration) ?: error("no OS and runtime for ${configuration.name}")

    fun getOsAndRuntime(settings: RunnerAndConfigurationSettings): OsAndRuntime? = get(settings.configuration)

    fun getOrCompute(settings: RunnerAndConfigurationSettings): OsAndRuntime? = get(settings.configuration)

    private fun compute(configuration: RunConfiguration): OsAndRuntime {
        val runtime = DotNetProfilingRunner.getAppRuntime(configuration)
        val osAndRuntime = if (runtime == Runtime.NotSupported) OsAndRuntime.notSupported else OsAndRuntime(currentOs, runtime)
        cache[configuration] = osAndRuntime
        return osAndRuntime
    }

    companion object {
        fun getInstance(project: Project): RunConfigurationToOsAndRuntimeCacheService = project.service()

        private val currentOs = when {
            SystemInfo.isWindows -> Os.Windows
            SystemInfo.isLinux -> Os.Linux
            SystemInfo.isMac -> Os.MacOs
            else -> Os.Unknown
        }
    }
}

/**
 * The host that profiles the run profile: the project's, for an attach and for a run configuration that can be
 * profiled; null otherwise.
 */
fun getDotProfilingConfigurationsHost(profile: RunProfile): DotProfilingConfigurationsHost? = when (profile) {
    is DotAttachRunProfile -> profile.project.solution.dotProfilingConfigurationsHost
    is RunConfiguration -> profile.project
        .takeIf { RunConfigurationToOsAndRuntimeCacheService.getInstance(it)[profile] != OsAndRuntime.notSupported }
        ?.solution?.dotProfilingConfigurationsHost
    else -> null
}
