// Stand-in for the host's back-end control views (com.jetbrains.rdclient.ui.bindableUi): written from the plug-in's calls alone.
package com.jetbrains.rdclient.ui.bindableUi

import com.intellij.openapi.project.Project
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import javax.swing.JComponent
import javax.swing.JLabel

/** A label that shows the control's text; the stand-in draws no other control. */
fun getView(control: BeControl, lifetime: Lifetime, project: Project?): JComponent = JLabel(control.text).apply { name = control.kind }
