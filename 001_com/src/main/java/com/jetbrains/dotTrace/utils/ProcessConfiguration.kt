package com.jetbrains.dotTrace.utils

import com.intellij.execution.process.ProcessInfo
import com.jetbrains.rider.model.RdProfilingCore

/**
 * The process as the IDE describes one it attaches to.
 */
fun RdProfilingCore.toProcessConfiguration() = ProcessInfo(pid, commandLine, processName, "")
