// Stand-in for the host's action toolbars (com.intellij.openapi.actionSystem): written from the plug-in's calls alone.
package com.intellij.openapi.actionSystem

import java.awt.FlowLayout
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel

interface ActionToolbar {
    /** The component whose context the toolbar's actions act in. */
    var targetComponent: JComponent?
    val component: JComponent
    val actionGroup: ActionGroup
}

/** A horizontal or vertical strip that keeps its group; the stand-in draws no buttons. */
class StandInActionToolbar(val place: String, override val actionGroup: ActionGroup, horizontal: Boolean) : ActionToolbar {
    override var targetComponent: JComponent? = null

    override val component: JComponent = JPanel().apply {
        name = place
        layout = if (horizontal) FlowLayout(FlowLayout.LEFT, 0, 0) else BoxLayout(this, BoxLayout.Y_AXIS)
    }
}
