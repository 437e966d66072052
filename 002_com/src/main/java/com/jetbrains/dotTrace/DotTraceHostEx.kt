/*
 * Extension helpers on DotTraceHost that close a snapshot by path and tell whether a snapshot is
 * open.
 */
package com.jetbrains.dotTrace

import com.jetbrains.rider.model.DotTraceHost

fun DotTraceHost.closeSnapshotByPath(path: String) {
  closeSnapshotByPathRequest.fire(path)
}

val DotTraceHost.anySnapshotActivated: Boolean
  get() = openedSnapshotPath.value != null
