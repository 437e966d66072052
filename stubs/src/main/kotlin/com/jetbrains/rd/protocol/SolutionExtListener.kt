// Stand-in for the host's protocol extension listeners (com.jetbrains.rd.protocol): written from the plug-in's calls alone.
// The host calls each registered listener once the solution's model of the listener's type exists.
package com.jetbrains.rd.protocol

import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime

interface SolutionExtListener<T : Any> {
    fun extensionCreated(lifetime: Lifetime, project: Project, model: T)
}
