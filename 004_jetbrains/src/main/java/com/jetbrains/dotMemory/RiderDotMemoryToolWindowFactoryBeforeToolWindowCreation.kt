/*
 * Collects the executables of all run configurations and writes them, with an IIS flag, into the
 * memory profiler's settings model. The factory's init launches beforeDotMemoryToolWindowCreation,
 * which builds the class and invokes it once. The scan resolves paths in the caller's context.
 * Only the final writes move to the protocol scheduler. Paths already in the model are not added
 * again, so repeated scans do not grow the list.
 */
package com.jetbrains.dotMemory

import com.intellij.execution.CantRunException
import com.intellij.execution.RunManager
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.threading.coroutines.asCoroutineDispatcher
import com.jetbrains.rider.protocol.protocol
import com.jetbrains.rider.run.configurations.dotNetExe.DotNetExeConfiguration
import com.jetbrains.rider.run.configurations.exe.ProcessExecutionDetails
import com.jetbrains.rider.run.configurations.launchSettings.LaunchSettingsConfiguration
import com.jetbrains.rider.run.configurations.method.DotNetStaticMethodConfiguration
import com.jetbrains.rider.run.configurations.project.DotNetProjectConfiguration
import kotlinx.coroutines.withContext

@Suppress("SpellCheckingInspection")
private class RiderDotMemoryToolWindowFactoryBeforeToolWindowCreation(private val runManager: RunManager,
                                                                      private val project: Project) {
    suspend operator fun invoke() {
        val exePathList = mutableListOf<String>()
        var independentIIS = false
        // Every run configuration is visited; kinds not matched below add nothing.
        for (settings in runManager.allSettings) {
            // The try wraps one configuration, so a CantRunException skips only that one and the
            // loop goes on.
            try {
                val configuration = settings.configuration
                when (configuration) {
                    is DotNetProjectConfiguration -> {
                        // For the three .NET kinds, the executable path comes from resolving the
                        // parameters into an executable with default execution details.
                        exePathList.add(configuration.parameters.toDotNetExecutableSuspending(ProcessExecutionDetails.default).exePath)
                    }
                    is DotNetExeConfiguration -> {
                        exePathList.add(configuration.parameters.toDotNetExecutableSuspending(ProcessExecutionDetails.default).exePath)
                    }
                    is DotNetStaticMethodConfiguration -> {
                        exePathList.add(configuration.parameters.toDotNetExecutableSuspending(ProcessExecutionDetails.default).exePath)
                    }
                    is LaunchSettingsConfiguration -> {
                        // Launch-settings configurations are not resolved; only an explicit IIS
                        // Express override gives a path.
                        val iisExpressPath = configuration.parameters.iisExpressExecutableOverride
                        // Set before the null check, so any launch-settings configuration turns
                        // the flag on even without an override; nothing in the loop turns it off.
                        independentIIS = true
                        if (iisExpressPath != null)
                            exePathList.add(iisExpressPath)
                    }
                }
            } catch (e: CantRunException) {
                // configurations that cannot produce an executable are skipped
            }
        }
        // Model writes happen on the protocol scheduler; the suspending resolution above does not.
        withContext(project.protocol.scheduler.asCoroutineDispatcher) {
            for (exePath in exePathList)
                // Two configurations with the same executable give one entry, and paths already
                // stored from earlier scans are kept.
                dotMemoryModel.settings.addExePathIfNotExists(exePath)
            // Written even when false, so the value from the last scan replaces an earlier true.
            dotMemoryModel.settings.independentIIS.set(independentIIS)
        }
    }
}

/**
 * Before the memory tool window is created, tells the memory profiler the executables of the run configurations.
 */
internal suspend fun beforeDotMemoryToolWindowCreation(runManager: RunManager, project: Project) =
    RiderDotMemoryToolWindowFactoryBeforeToolWindowCreation(runManager, project)()

/** The memory profiler's settings in the IDE-wide model. */
private val dotMemoryModel: com.jetbrains.rd.ide.model.DotMemoryRiderModel
    get() = com.jetbrains.rd.ide.model.DotMemoryRiderModel.getInstance()

/** Adds the executable to the memory profiler's list unless it is there already. */
private fun com.jetbrains.rd.ide.model.DotMemorySettings.addExePathIfNotExists(exePath: String) {
    // A linear membership check on the model's list comes before the add.
    if (exePath !in exePaths) exePaths.add(exePath)
}
