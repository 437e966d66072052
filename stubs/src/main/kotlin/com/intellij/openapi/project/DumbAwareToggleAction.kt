// Stand-in for the host's project API (com.intellij.openapi.project): written from the plug-in's calls alone.
package com.intellij.openapi.project

import com.intellij.openapi.actionSystem.ToggleAction
import javax.swing.Icon

abstract class DumbAwareToggleAction(text: String?, description: String?, icon: Icon?) : ToggleAction(text, description, icon), DumbAware
