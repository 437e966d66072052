/*
 * Registers two registry keys when constructed: the integration level, defaulting to the full
 * level and flagged true, and free-form core options, which are then reset to their empty default.
 */
package com.jetbrains.dotTrace.internal

import com.intellij.openapi.util.registry.Registry
import com.jetbrains.dotTrace.IntegrationLevel

class DotTraceRegistryContributor {

    init {
        val defaultValue = IntegrationLevel.Full.level

        Registry.addKey(
                "dotTrace.IntegrationLevel",
                "0: Disable integration; 1: View snapshots; 2: Full integration",
                defaultValue.toString(),
                true)

        Registry.addKey(
                "dotTrace.profiler.core.options",
                "Advanced dotTrace core options",
                "",
                false)

        // Any value set earlier is discarded, so the core options start empty whenever this runs.
        Registry.get("dotTrace.profiler.core.options").resetToDefault()
    }
}
