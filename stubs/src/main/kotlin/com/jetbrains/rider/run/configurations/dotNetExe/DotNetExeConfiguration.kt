// Stand-in for the host's kinds of .NET run configurations (com.jetbrains.rider.run.configurations.*): written from the plug-in's calls alone.
package com.jetbrains.rider.run.configurations.dotNetExe

import com.intellij.execution.CantRunException
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.openapi.project.Project
import com.jetbrains.rider.run.configurations.RiderRunConfiguration
import com.jetbrains.rider.runtime.DotNetExecutable

/** The parameters of a configuration that starts a program; a blank executable path cannot run. */
open class DotNetRunParameters(
    val exePath: String,
    val programParameters: String,
    val workingDirectory: String,
    val useMonoRuntime: Boolean,
    val projectTfm: String?,
    val projectKind: String,
    /** An IIS Express executable that the configuration starts instead of the default one. */
    val iisExpressExecutableOverride: String? = null
) {
    suspend fun toDotNetExecutableSuspending(details: com.jetbrains.rider.run.configurations.exe.ProcessExecutionDetails): DotNetExecutable = toDotNetExecutable()

    fun toDotNetExecutable(): DotNetExecutable {
        if (exePath.isBlank()) throw CantRunException("no executable is set")
        return DotNetExecutable(exePath, programParameters, workingDirectory, useMonoRuntime, projectTfm)
    }
}

open class DotNetExeConfiguration(name: String, project: Project, factory: ConfigurationFactory?, val parameters: DotNetRunParameters) :
    RiderRunConfiguration(name, project, factory) {
    override fun executable() = parameters.toDotNetExecutable()
}
