package com.jetbrains.dotTrace.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.dotProfiler.IntegrationLevel
import com.jetbrains.dotProfiler.RiderDotProfilingService
import com.jetbrains.rider.unitTesting.actions.base.RiderUnitTestAnActionBase

/**
 * Base of the unit-test "profile" actions of the editor and the explorers; like the tool window's
 * [RiderDotTraceUnitTestTwActionBase], it is shown only when the profiler integration is fully available.
 */
abstract class RiderDotTraceUnitTestAnActionBase(backendId: String) : RiderUnitTestAnActionBase(backendId) {
    override fun update(e: AnActionEvent) {
        if (RiderDotProfilingService.availability == IntegrationLevel.Full) {
            super.update(e)
        } else {
            e.presentation.isEnabledAndVisible = false
        }
    }
}
