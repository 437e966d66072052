package com.jetbrains.dotProfiler

import com.intellij.openapi.project.Project
import com.jetbrains.dotProfiler.configurations.ProfilingConfigurationsManager
import com.jetbrains.rider.model.ConfigurationId
import com.jetbrains.rider.model.ConfigurationView
import com.jetbrains.rider.model.DotProfilingConfigurationsHost
import com.jetbrains.rider.model.Os
import com.jetbrains.rider.model.OsAndRuntime
import com.jetbrains.rider.model.Runtime

/**
 * A run configuration that cannot be profiled, on any OS.
 */
val OsAndRuntime.Companion.notSupported: OsAndRuntime get() = OsAndRuntime(Os.Unknown, Runtime.NotSupported)

/**
 * Any OS, on .NET: what unit tests are profiled on.
 */
val OsAndRuntime.Companion.any: OsAndRuntime get() = OsAndRuntime(Os.Unknown, Runtime.Net)

/**
 * The host's configurations for the OS and runtime; null when the host has none for it.
 */
fun DotProfilingConfigurationsHost.getAllConfigurations(osAndRuntime: OsAndRuntime): List<ConfigurationView>? = configurations[osAndRuntime]

@JvmName("getAllConfigurationsOf")
fun getAllConfigurations(host: DotProfilingConfigurationsHost, osAndRuntime: OsAndRuntime) = host.getAllConfigurations(osAndRuntime)

fun DotProfilingConfigurationsHost.getActiveConfiguration(osAndRuntime: OsAndRuntime): ConfigurationId? = activeConfigurations[osAndRuntime]

@JvmName("getActiveConfigurationOf")
fun getActiveConfiguration(host: DotProfilingConfigurationsHost, osAndRuntime: OsAndRuntime) = host.getActiveConfiguration(osAndRuntime)

/**
 * A null id clears the active configuration of the OS and runtime.
 */
fun DotProfilingConfigurationsHost.setActiveConfiguration(osAndRuntime: OsAndRuntime, id: ConfigurationId?) {
    if (id == null) activeConfigurations.remove(osAndRuntime) else activeConfigurations[osAndRuntime] = id
}

/**
 * Sets the active configuration for the OS and runtime of the selected run configuration; without one it does
 * nothing.
 */
fun DotProfilingConfigurationsHost.setActiveProfileConfigurationForCurrentRuntime(project: Project, id: ConfigurationId?) {
    val osAndRuntime = ProfilingConfigurationsManager.getInstance(project).runConfigurationOsAndRuntime.value ?: return
    setActiveConfiguration(osAndRuntime, id)
}

@JvmName("setActiveProfileConfigurationForCurrentRuntimeOf")
fun setActiveProfileConfigurationForCurrentRuntime(host: DotProfilingConfigurationsHost, project: Project, id: ConfigurationId?) =
    host.setActiveProfileConfigurationForCurrentRuntime(project, id)
