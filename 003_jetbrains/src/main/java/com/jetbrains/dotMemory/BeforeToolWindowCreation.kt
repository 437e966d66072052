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

/**
 * Collects the executable paths of all .NET run configurations known to [runManager].
 * Launch settings configurations set the IIS flag passed to [recordResults] and contribute their IIS Express override, if any.
 * The results are handed to [recordResults] on the protocol thread of [project].
 */
internal suspend fun collectRunConfigurationExecutables(
  runManager: RunManager,
  project: Project,
  recordResults: (resultList: List<String>, hasIis: Boolean) -> Unit
) {
  val resultList = ArrayList<String>()
  var hasIis = false

  for (settings in runManager.allSettings) {
    try {
      when (val configuration = settings.configuration) {
        is DotNetProjectConfiguration ->
          resultList.add(configuration.parameters.toDotNetExecutableSuspending(ProcessExecutionDetails.Default).exePath)
        is DotNetExeConfiguration ->
          resultList.add(configuration.parameters.toDotNetExecutableSuspending(ProcessExecutionDetails.Default).exePath)
        is DotNetStaticMethodConfiguration ->
          resultList.add(configuration.parameters.toDotNetExecutableSuspending(ProcessExecutionDetails.Default).exePath)
        is LaunchSettingsConfiguration -> {
          val iisExpressExecutableOverride = configuration.parameters.iisExpressExecutableOverride
          hasIis = true
          if (iisExpressExecutableOverride != null) {
            resultList.add(iisExpressExecutableOverride)
          }
        }
        else -> Unit
      }
    }
    catch (e: CantRunException) {
      // configurations that cannot be turned into an executable are skipped
    }
  }

  withContext(project.protocol.scheduler.asCoroutineDispatcher) {
    recordResults(resultList, hasIis)
  }
}
