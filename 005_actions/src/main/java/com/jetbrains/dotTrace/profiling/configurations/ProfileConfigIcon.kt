package com.jetbrains.dotTrace.profiling.configurations

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.IconLoader
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.ui.icons.RdIconHost
import com.jetbrains.rider.model.ConfigurationView
import javax.swing.Icon

/**
 * The configuration's icon, greyed out when the configuration is not available; null when it has none.
 */
fun getProfileConfigIcon(icon: IconModel?, isAvailable: Boolean, project: Project): Icon? {
  val ideaIcon = icon?.let { RdIconHost.getInstance(project).toIdeaIcon(it) } ?: return null
  return if (isAvailable) ideaIcon else IconLoader.getDisabledIcon(ideaIcon)
}

fun ConfigurationView.getProfileConfigIcon(project: Project): Icon? = getProfileConfigIcon(icon, isAvailable, project)
