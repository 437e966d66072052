// Stand-in for the host's .NET project run configurations (com.jetbrains.rider.run.configurations.project): written from the plug-in's calls alone.
package com.jetbrains.rider.run.configurations.project

import com.intellij.openapi.project.Project
import com.jetbrains.rider.run.configurations.RiderRunConfiguration
import com.jetbrains.rider.run.configurations.dotNetExe.DotNetRunParameters

open class DotNetProjectConfiguration(name: String, project: Project, val parameters: DotNetRunParameters) :
    RiderRunConfiguration(name, project, null) {
    override fun executable() = parameters.toDotNetExecutable()
}
