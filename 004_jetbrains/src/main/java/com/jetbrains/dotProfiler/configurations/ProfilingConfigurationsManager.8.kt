package com.jetbrains.dotProfiler.configurations

import com.intellij.CoreBundle
import com.intellij.execution.RunManagerEx
import com.intellij.execution.RunManagerListener
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.impl.RunnerAndConfigurationSettingsImpl
import com.intellij.execution.impl.SingleConfigurationConfigurable
import com.intellij.ide.actions.ShowSettingsUtilImpl
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.jetbrains.rd.platform.util.idea.LifetimedService

/**
 * Data class to hold copy of some run configuration settings
 *
 * @property name Configuration execution name
 * @property args Program arguments
 * @property envVars Environment variable values
 * @property workingDir Configuration working directory path
 * @property exeName Executable for .NET Framework projects
 * @property dllName Executable for .NET (Core) projects
 * @property projectName Project name
 * @property projectDir Project directory path
 * @property targetFramework Used only to determine the target framework of .NET Framework project
 * @property configuration Ultimately used as run configuration callback argument
 */
data class RunConfigurationExtraData(val name: String,
                                     val args: List<String>,
                                     val envVars: Map<String, String>,
                                     val workingDir: String,
                                     val exeName: String,
                                     val dllName: String,
                                     val projectName: String,
                                     val projectDir: String,
                                     val targetFramework : TargetFrameworks,
                                     val configuration: String)

/**
 * Every runnable configuration in IDE has an unique instance of ProfilingRunConfiguration created,
 * a copy for .NET Framework target, a copy for .NET (Core) target, even though more configurations
 * can share the same instance of the control from API side, there's 1 to 1 mapping for ID -> RunConfigurationExtraData ->
 * ProfilingRunConfiguration
 */
private data class ProfilingRunConfiguration (val id : UInt, val configurationData:RunConfigurationExtraData)

@Service(Service.Level.PROJECT)
class ProfilingConfigurationsManager : LifetimedService() {

  private val configurations = mutableMapOf<ProfilingRunConfiguration, AbstractProfilingConfiguration?>()
    private val _dictionary: RdDictionary<UInt, RunConfigurationExtraData> =
        ProtocolManager.getActive().model.startConfigDictionary

    /**
     * Mirrors the model flag. It is written only by the advise handler below.
     */
    private var editingConfiguration = false


  /**
   * The model's subscriptions below are bound to the service lifetime, so they stop when the
   * project service is disposed.
   */
  init {
    val appConnection = ApplicationManager.getApplication().messageBus.connect()
    appConnection.subscribe(RunManagerListener.TOPIC, MyRunManagerListener())


    val model = ProtocolManager.getActive().model
    model.isInEditingConfigurationCanBeAdvised().advise(lifetime) {
      editingConfiguration = it
    }

    // Requests are dropped unless the model has reported that editing is allowed. The flag starts
    // false, so a request that arrives before the first report is ignored.
    model.openEditingConfiguration.advise(lifetime) { configurationName ->
      if (!editingConfiguration)
        return@advise
      val runManager = RunManagerEx.getInstance(project)
      // Settings are gathered from the .NET Framework, .NET (Core) and generic .NET configuration
      // types, because the name may belong to any of them.
      val ccic =
        runManager.getConfigurationSettingsList(DotNetFrameworkConfigurationType::class.java) +
        runManager.getConfigurationSettingsList(DotNetCoreConfigurationType::class.java) +
        runManager.getConfigurationSettingsList(DotNetConfigurationType.getInstance())

      // The first settings entry with an exactly equal name wins. When none match, the editor
      // dialog still opens but the selection is left unchanged.
      val configuration = ccic.firstOrNull { it.configuration.name == configurationName }?.configuration

      // The selection change and the dialog both run inside one write action.
      runAndWriteAction {
        if (configuration != null)
        runManager.selectedConfiguration = RunnerAndConfigurationSettingsImpl(runManager, configuration)
        SingleConfigurationConfigurable.editSettings(
          ShowSettingsUtilImpl.getConfigurableDialogBuilder
            (project, CoreBundle.message("settings.plugins.dotnet.rider.run.configurations.null"))
            .withOpenInCurrentWindowHint(), null)
      }
    }
  }

  /**
   * Every callback only prints the current thread and the configuration name to standard output.
   * No manager state is changed.
   */
  class MyRunManagerListener: RunManagerListener{



    override fun runConfigurationAdded(settings: RunnerAndConfigurationSettings) {
        println("${Thread.currentThread()} runConfigurationAdded:: ${settings.configuration.name}")
    }

    override fun runConfigurationChanged(settings: RunnerAndConfigurationSettings) {
        println("${Thread.currentThread()} runConfigurationChanged:: ${settings.configuration.name}")
    }

    override fun runConfigurationChanged(settings: RunnerAndConfigurationSettings, existingId: String?) {
        println("${Thread.currentThread()} runConfigurationChanged:: ${settings.configuration.name}, $existingId")
    }

    override fun runConfigurationRemoved(settings: RunnerAndConfigurationSettings){
        println("${Thread.currentThread()} runConfigurationRemoved:: ${settings.configuration.name}")
    }

    /**
     * The settings argument can be null, and then "null" is printed as the name.
     */
    override fun runConfigurationSelected(settings: RunnerAndConfigurationSettings?) {
        println("${Thread.currentThread()} runConfigurationSelected:: ${settings?.configuration?.name}")
    }
  }
}
