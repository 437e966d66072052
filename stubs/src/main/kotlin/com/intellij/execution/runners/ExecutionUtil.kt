// Stand-in for the host's execution helpers (com.intellij.execution.runners): written from the plug-in's calls alone.
package com.intellij.execution.runners

import com.intellij.openapi.util.StandInIcon
import javax.swing.Icon

object ExecutionUtil {
    /** The base icon with the running marker. */
    @JvmStatic
    fun getLiveIndicator(base: Icon?): Icon = StandInIcon("live($base)")
}
