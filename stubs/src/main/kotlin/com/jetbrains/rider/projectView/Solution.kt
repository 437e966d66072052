// Stand-in for the host's solution access (com.jetbrains.rider.projectView): written from the plug-in's calls alone.
package com.jetbrains.rider.projectView

import com.intellij.openapi.project.Project
import com.intellij.standin.ProjectImpl
import com.jetbrains.rider.model.Solution

val Project.solution: Solution get() = (this as ProjectImpl).solution
