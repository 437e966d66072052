// Stand-in for the host's attach-to-remote run configurations (com.jetbrains.rider.run.configurations.remote): written from the plug-in's calls alone.
package com.jetbrains.rider.run.configurations.remote

import com.intellij.openapi.project.Project
import com.jetbrains.rider.run.configurations.RiderRunConfiguration
import com.jetbrains.rider.runtime.DotNetExecutable

/** Attaches to a program that runs already, so it has no executable of its own. */
open class DotNetRemoteConfiguration(name: String, project: Project) : RiderRunConfiguration(name, project, null) {
    override fun executable(): DotNetExecutable? = null
}

/** The Unity editor attach configuration that the Unity support adds to the host. */
class UnityAttachToEditorConfiguration(name: String, project: Project) : DotNetRemoteConfiguration(name, project)
