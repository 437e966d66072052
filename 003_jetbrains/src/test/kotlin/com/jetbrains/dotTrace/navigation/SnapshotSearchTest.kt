package com.jetbrains.dotTrace.navigation

import com.intellij.standin.Host
import com.jetbrains.rider.backend.SnapshotGotoBackEnd
import com.jetbrains.rider.model.dotTraceHost
import com.jetbrains.rider.projectView.solution
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

class SnapshotSearchTest {
  /** Own class loaders, so that the contributor's class is initialised (and fails) in this start. */
  @Test
  fun `search everywhere stops at the snapshot contributor's string table, with a snapshot open and with none`() {
    Host.echo = false
    Host.start(File("."), listOf("003_jetbrains"))
    val project = Host.openProject(File("example/SampleSolution"))
    val opened = File("example/SampleSolution/snapshots/WebApi-sampling.snapshot").path
    for (path in listOf(opened, null)) {
      project.solution.dotTraceHost.openedSnapshotPath.set(path)
      Host.output.clear()
      listOf("pick:WebApi", "search:webapi").forEach { Host.perform(project, it) }
      // The second time the class is known to have failed its initialisation.
      assertTrue(Host.output[1].startsWith("[log error] search everywhere: com.jetbrains.dotTrace.navigation.SnapshotSearchEverywhereContributor\$Factory failed: "), Host.output[1])
      assertTrue("StringIndexOutOfBoundsException" in Host.output[1] && "SnapshotSearchEverywhereContributor.kt:47" in Host.output[1], Host.output[1])
      assertEquals(path, project.solution.dotTraceHost.openedSnapshotPath.value)
    }
    assertEquals(emptyList<String>(), project.backEnds.filterIsInstance<SnapshotGotoBackEnd>().single().requests)
  }
}
