package com.jetbrains.dotTrace.controller

import com.jetbrains.rider.model.RdControllerProcessStatus

/**
 * A process of the profiling controller's list, as the controller reports it: its name and id, what it is doing
 * ([rdStatus], [isProfiling], [isAlive]) and, when it is [RdControllerProcessStatus.Errorneous], the error's
 * [message] and whether the error is [critical].
 */
class ProcessModel(
    val name: String,
    val pid: Int,
    val rdStatus: RdControllerProcessStatus,
    val isProfiling: Boolean,
    val isAlive: Boolean,
    val critical: Boolean = false,
    val message: String = ""
)
