/*
 * Swaps the panel's contents whenever a reactive BeControl property changes, putting the matching
 * view in the center. When the property is null, the panel is left empty.
 */
package com.jetbrains.dotTrace

import com.intellij.openapi.project.Project
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyBase
import com.jetbrains.rdclient.ui.bindableUi.getView
import java.awt.BorderLayout
import javax.swing.JPanel

open class BeControlPanel(private val project: Project) : JPanel(BorderLayout()) {
    fun bind(lifetime: Lifetime, property: IPropertyBase<BeControl?>) =
        property.view(lifetime) { lt, control ->
            removeAll()

            if (control != null) {
                val view = getView(control, lt, project)
                add(view, BorderLayout.CENTER)
            }

            // The panel is laid out and repainted again after every change, including a change to
            // null, so that adding or removing the view shows on screen.
            rootPane?.revalidate()
            repaint()
        }
}
