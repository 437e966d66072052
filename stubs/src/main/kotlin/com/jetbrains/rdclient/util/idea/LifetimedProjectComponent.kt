// Stand-in for the host's project components (com.jetbrains.rdclient.util.idea): written from the plug-in's calls alone.
package com.jetbrains.rdclient.util.idea

import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.lifetime.Lifetime

/** Its lifetime ends when the project closes. */
open class LifetimedProjectComponent(val project: Project) {
    val componentLifetime: Lifetime = project.lifetime.createNested()
}
