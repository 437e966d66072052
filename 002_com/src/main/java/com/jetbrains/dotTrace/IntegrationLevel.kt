package com.jetbrains.dotTrace

import com.intellij.openapi.util.registry.Registry

/**
 * How much of the profiler the IDE offers, as the registry key dotTrace.IntegrationLevel sets it.
 */
enum class IntegrationLevel(val level: Int) {
  Disabled(0),
  ViewSnapshots(1),
  Full(2);

  companion object {
    /** A value that names no level gives the default, Full. */
    fun fromRegistry(): IntegrationLevel {
      val level = Registry.get("dotTrace.IntegrationLevel").asString().toIntOrNull()
      return entries.firstOrNull { it.level == level } ?: Full
    }
  }
}

/**
 * The key needs a restart, so the level is read once, when the service is first used.
 */
object RiderDotTraceService {
  val availability: IntegrationLevel = IntegrationLevel.fromRegistry()
}
