/*
 * Drives the four unit-test profiling actions through the host on the sample solution and checks
 * what reaches the unit-test host and the back end. Each test starts the host without passing a
 * class loader, then performs any setup steps and then the four actions in order. The first test
 * checks the requests and the number of profiled runs. The second checks that a lower integration
 * level hides the actions and sends nothing.
 */
package com.jetbrains.dotTrace.actions

import com.intellij.standin.Host
import com.intellij.standin.ProjectImpl
import com.jetbrains.rider.unitTesting.RiderUnitTestHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

/** Own class loaders, so that each start reads the integration level anew. */
class UnitTestProfilingTest {
  /**
   * The order here fixes the order of the requests: the context and current-session actions
   * alternate.
   */
  private val ids = listOf("UnitTestProfileContext", "UnitTestProfileCurrentSession", "UnitTestProfileContextTw", "UnitTestProfileCurrentSessionTw")

  /**
   * Setup steps run before the actions, so a registry value they set is already in force when the
   * actions update.
   */
  private fun profileTests(vararg steps: String): ProjectImpl {
    Host.echo = false
    Host.start(File("."), listOf("003_jetbrains"))
    val project = Host.openProject(File("example/SampleSolution"))
    (steps.toList() + ids.map { "action:Profiler.$it" }).forEach { Host.perform(project, it) }
    return project
  }

  @Test
  fun `the four actions hand their targets to the unit-test host, which has them profiled, one run per test assembly`() {
    // With no steps, the integration level is left at what the host reads by default.
    val project = profileTests()
    val selected = "Execute DotTrace SelectedElements: Importer.Tests.ParserTests.ParsesCsv, WebApi.Tests.OrdersTests.ListsOrders"
    val session = "Execute DotTrace CurrentNotEmptySession: Importer.Tests.ParserTests.ParsesCsv, Importer.Tests.ParserTests.RejectsEmptyFile"
    assertEquals(listOf(selected, session, selected, session), RiderUnitTestHost.getInstance(project).requests)
    // The selected tests span two assemblies and the session's tests span one, so the four
    // requests give 2 + 1 + 2 + 1 = 6 runs.
    assertEquals(6, Host.output.count { it.startsWith("[back end] profile 'Unit tests: ") && it.endsWith(" Net with configuration sampling") })
  }

  @Test
  fun `below full integration the four actions are hidden`() {
    // Integration level 1 is below full, so the gate in each action's update hides it.
    val project = profileTests("registry:dotTrace.IntegrationLevel=1")
    // One hidden update line per action, so 4 in all, and the unit-test host gets no requests.
    assertEquals(4, Host.output.count { it.startsWith("  update: \"Profile ") && it.endsWith(" hidden") })
    assertEquals(emptyList<String>(), RiderUnitTestHost.getInstance(project).requests)
  }
}
