// Stand-in for the host's static-method run configurations (com.jetbrains.rider.run.configurations.method): written from the plug-in's calls alone.
package com.jetbrains.rider.run.configurations.method

import com.intellij.openapi.project.Project
import com.jetbrains.rider.run.configurations.RiderRunConfiguration
import com.jetbrains.rider.run.configurations.dotNetExe.DotNetRunParameters

/** Runs one static method of a project's assembly. */
open class DotNetStaticMethodConfiguration(name: String, project: Project, val parameters: DotNetRunParameters) :
    RiderRunConfiguration(name, project, null) {
    override fun executable() = parameters.toDotNetExecutable()
}
