/*
 * A second-level popup entry for one attach configuration. Choosing it starts attach profiling of
 * its process with the configuration's id and icon, then returns null so AttachProfilerStep closes
 * the popup. Its icon reflects whether the configuration is available.
 */
package com.jetbrains.dotTrace.actions.attach

import com.intellij.execution.process.ProcessInfo
import com.intellij.openapi.project.Project
import com.jetbrains.dotTrace.profiling.configurations.getProfileConfigIcon
import com.jetbrains.rider.model.ConfigurationView

class ConfigurationEntry(private val processInfo: ProcessInfo,
                         val configurationView: ConfigurationView,
                         val project: Project) : AttachProfilerEntry {
  override fun getText() = configurationView.name

  override fun getIcon() = getProfileConfigIcon(configurationView.icon, configurationView.isAvailable, project)
  override fun hasSubstep() = false

  override fun onChosen(finalChoice: Boolean): List<AttachProfilerEntry>? {
    startAttachProfiling(processInfo, configurationView.id, configurationView.icon, project)
    return null
  }
}
