/*
 * Gates a unit-test tool-window action on the profiler integration level. At full integration the
 * inherited update logic runs; at any other level the action is hidden and disabled.
 */
package com.jetbrains.dotTrace.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.dotProfiler.IntegrationLevel
import com.jetbrains.dotProfiler.RiderDotProfilingService
import com.jetbrains.rider.unitTesting.actions.base.RiderUnitTestTwActionBase

abstract class RiderDotTraceUnitTestTwActionBase(backendId: String, availableInSearchField: Boolean = false)
    : RiderUnitTestTwActionBase(backendId, availableInSearchField) {
    override fun update(e: AnActionEvent) {
        // only shown when the profiler integration is fully available
        if(RiderDotProfilingService.availability == IntegrationLevel.Full) {
            // The base class then decides visibility and enablement for this event.
            super.update(e)
        }
        else {
            e.presentation.isEnabledAndVisible = false
        }
    }
}
