// Stand-in for the host's application starters (com.intellij.openapi.application): written from the plug-in's calls alone.
// A starter is registered as <appStarter id="command" implementation="..."/> and run by its command (see Starters).
package com.intellij.openapi.application

import com.intellij.openapi.project.Project
import com.intellij.standin.Starters
import java.nio.file.Path

abstract class ModernApplicationStarter {
    open val isHeadless: Boolean get() = false

    /** [args] are the command line: the starter's command first, then its arguments. */
    abstract suspend fun start(args: List<String>)

    /** Opens the project in the folder; null when the folder holds no project. */
    protected suspend fun openProject(path: Path): Project? = Starters.openProject(path.toFile())
}
