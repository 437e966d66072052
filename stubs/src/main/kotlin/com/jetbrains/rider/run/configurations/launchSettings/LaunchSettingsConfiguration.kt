// Stand-in for the host's launch-profile run configurations (com.jetbrains.rider.run.configurations.launchSettings): written from the plug-in's calls alone.
package com.jetbrains.rider.run.configurations.launchSettings

import com.intellij.execution.CantRunException
import com.intellij.openapi.project.Project
import com.jetbrains.rider.run.configurations.RiderRunConfiguration
import com.jetbrains.rider.run.configurations.dotNetExe.DotNetRunParameters
import com.jetbrains.rider.runtime.DotNetRuntime
import com.jetbrains.rider.runtime.RuntimeDetectionResult

/** A launch profile; only a profile that starts a project ("commandName": "Project") can be profiled. */
open class LaunchSettingsConfiguration(name: String, project: Project, val parameters: DotNetRunParameters, private val commandName: String) :
    RiderRunConfiguration(name, project, null) {
    override fun executable() = parameters.toDotNetExecutable()

    fun canProfile(): Boolean = commandName == "Project"

    fun detectProfilingRuntime(): RuntimeDetectionResult? = try {
        val executable = parameters.toDotNetExecutable()
        DotNetRuntime.detectRuntimeForProject(parameters.projectKind, project.getComponent(com.jetbrains.rider.runtime.RiderDotNetActiveRuntimeHost::class.java),
            executable.useMonoRuntime, executable.exePath, executable.projectTfm)
    } catch (e: CantRunException) {
        null
    }
}
