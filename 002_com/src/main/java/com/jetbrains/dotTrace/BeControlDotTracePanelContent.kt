/*
 * Builds the Swing component for a dotTrace panel: a fresh BeControlPanel bound to the given
 * property for the given lifetime, so the panel follows later changes to that property.
 */
package com.jetbrains.dotTrace

import com.intellij.openapi.project.Project
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import javax.swing.JComponent

open class BeControlDotTracePanelContent(
    private val lifetime: Lifetime,
    private val project: Project,
    private val property: IPropertyView<BeControl?>
) {
    fun buildContent(): JComponent {
        return BeControlPanel(project).apply { bind(lifetime, property) }
    }
}
