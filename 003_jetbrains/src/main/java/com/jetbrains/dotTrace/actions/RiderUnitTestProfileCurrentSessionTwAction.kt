/*
 * Tool-window counterpart of the current-session profiling action. Its base hides it unless the
 * profiler integration level is Full.
 */
package com.jetbrains.dotTrace.actions

import com.jetbrains.rider.unitTesting.actions.targets.RiderUnitTestTarget
import com.jetbrains.rider.unitTesting.actions.targets.RiderUnitTestTargetExecutor
import com.jetbrains.rider.unitTesting.actions.targets.RiderUnitTestTargetOperation
import com.jetbrains.rider.unitTesting.actions.targets.RiderUnitTestTargetScope

class RiderUnitTestProfileCurrentSessionTwAction : RiderDotTraceUnitTestTwActionBase("") {
    /**
     * Uses the same Execute, DotTrace and CurrentNotEmptySession target as the non-tool-window
     * session action.
     */
    override fun getTarget() = RiderUnitTestTarget(
        RiderUnitTestTargetOperation.Execute,
        RiderUnitTestTargetExecutor.DotTrace,
        RiderUnitTestTargetScope.CurrentNotEmptySession
    )
}
