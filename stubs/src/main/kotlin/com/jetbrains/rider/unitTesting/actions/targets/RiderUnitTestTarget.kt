// Stand-in for the host's unit-test targets (com.jetbrains.rider.unitTesting.actions.targets): written from the plug-in's calls alone.
package com.jetbrains.rider.unitTesting.actions.targets

enum class RiderUnitTestTargetOperation { Execute }

/** The executor that runs the target's tests, named by the id of a registered executor: the performance profiler's. */
enum class RiderUnitTestTargetExecutor(val executorId: String) { DotTrace("PerformanceProfiling") }

/** Which tests: the selected ones, or those of the current session when it has any. */
enum class RiderUnitTestTargetScope { SelectedElements, CurrentNotEmptySession }

/** What a unit-test action asks the unit-test host to do, with which executor, on which tests. */
data class RiderUnitTestTarget(
    val operation: RiderUnitTestTargetOperation,
    val executor: RiderUnitTestTargetExecutor,
    val scope: RiderUnitTestTargetScope
)
