// Stand-in for the host's project ids (com.jetbrains.rd.platform): written from the plug-in's calls alone.
package com.jetbrains.rd.platform

import com.intellij.openapi.project.Project
import com.jetbrains.rider.model.ProjectId

fun ProjectId.toProject(): Project = project
