/*
 * Bundles a pid, heuristicPath, argument string and version into one value compared field by
 * field.
 */
package com.jetbrains.dotTrace.run.configurations.unityAttach

/**
 * Only arguments must be present; pid, heuristicPath and version may be null.
 */
data class UnityArgument(
    val pid: Int?,
    val heuristicPath: String?,
    val arguments: String,
    val version: String?,
)
