/*
 * Defines the "Profiling" executor: its action texts, icons, description and ids, with output
 * shown in the Run tool window. DotNetProfilingRunner checks a run against EXECUTOR_ID.
 * isApplicable always returns false for a project.
 */
package com.jetbrains.dotTrace

import com.intellij.execution.Executor
import com.intellij.icons.AllIcons
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.wm.ToolWindowId
import javax.swing.Icon

class ProfilingExecutor : Executor() {
  override fun getStartActionText(): String = "Run with Profiling"

  override fun getStartActionText(configurationName: String): String {
    val namePart = Executor.shortenNameIfNeed(configurationName)
    val escaped = escapeMnemonicsInConfigurationName(namePart)
    // For example, "My_App" gives "Run 'My__App' with Profiling". When the shortened name is
    // empty, the quoted part is dropped and the text is "Run with Profiling".
    return "Run" + (if (StringUtil.isEmpty(escaped)) "" else " '$escaped'") + " with Profiling"
  }

  override fun getToolWindowId(): String = ToolWindowId.RUN

  override fun getToolWindowIcon(): Icon = AllIcons.Actions.Profile

  override fun getIcon(): Icon = AllIcons.Actions.Profile

  override fun getDisabledIcon(): Icon? = null

  override fun getDescription(): String = "Launch the selected run configuration with enabled performance profiling"

  override fun getActionName() = "Profile"

  override fun getId(): String = EXECUTOR_ID

  override fun getContextActionId() = "RunProfiling"

  override fun getHelpId(): String? = null

  override fun isApplicable(project: Project): Boolean {
    return false
  }

  companion object {
    const val EXECUTOR_ID = "Profiling"

    private fun escapeMnemonicsInConfigurationName(configurationName: String): String {
      // Each underscore is doubled so that a name is shown literally in menu text and is not read
      // as a mnemonic marker.
      return configurationName.replace("_", "__")
    }
  }
}
