// Stand-in for the host's lifetimed services (com.jetbrains.rd.platform.util.idea): written from the plug-in's calls alone.
package com.jetbrains.rd.platform.util.idea

import com.intellij.standin.Host
import com.jetbrains.rd.util.lifetime.Lifetime

/** A service whose lifetime ends when its container (the project, for project services) closes. */
abstract class LifetimedService {
    val serviceLifetime: Lifetime = Host.serviceLifetime()
}
