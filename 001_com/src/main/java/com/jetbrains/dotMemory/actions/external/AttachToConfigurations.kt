/*
 * Offers the given configurations in a centred list popup for one process, and attaches the memory
 * profiler to that process with the configuration that is chosen.
 */
package com.jetbrains.dotMemory.actions.external

import com.intellij.execution.process.ProcessInfo
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.jetbrains.dotProfiler.actions.attach.ConfigurationEntry
import com.jetbrains.dotProfiler.actions.attach.ConfigurationsStep
import com.jetbrains.dotProfiler.attachProfiler
import com.jetbrains.rider.model.ConfigurationId
import com.jetbrains.rider.model.ConfigurationView
import com.jetbrains.rider.model.ExecutorType

/**
 * Offers the memory attach configurations used before; the chosen one attaches the memory profiler to the process.
 */
fun attachToConfigurations(project: Project, configurations: Map<ConfigurationId, ConfigurationView>, process: ProcessInfo) {
    // Every entry attaches with ExecutorType.Memory, whatever executor type its view names. The
    // attach runs only after the popup has closed, and an empty map gives a popup with no entries.
    val entries = configurations.values.map { view -> ConfigurationEntry(project, view) { process.attachProfiler(project, view, ExecutorType.Memory) } }
    JBPopupFactory.getInstance().createListPopup(ConfigurationsStep("Attach Memory Profiler to ${process.executableDisplayName}", entries))
        .showCenteredInCurrentWindow(project)
}
