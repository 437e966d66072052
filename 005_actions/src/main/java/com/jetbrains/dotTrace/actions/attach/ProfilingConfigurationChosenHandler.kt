/*
 * Callback for a configuration chosen in the editor dialog: it starts attach profiling for the
 * process and project held by the editor runnable's EditConfigurations.
 */
package com.jetbrains.dotTrace.actions.attach

import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rider.model.ConfigurationId

internal class ProfilingConfigurationChosenHandler(private val editor: ProfilingConfigurationsEditorRunnable) : (ConfigurationId, IconModel?) -> Unit {
  override fun invoke(id: ConfigurationId, icon: IconModel?) {
    startAttachProfiling(editor.editConfigurations.processInfo, id, icon, editor.editConfigurations.project)
  }
}
