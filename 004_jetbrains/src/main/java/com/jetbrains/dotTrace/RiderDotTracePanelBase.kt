package com.jetbrains.dotTrace

import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * A tab of the profiler's tool window, shown under [title]: the subclass's vertical toolbar on the left of its
 * content. Both are built on the first use of [component], once the subclass has its own fields.
 */
abstract class RiderDotTracePanelBase(val title: String) {
    protected abstract fun buildContent(): JComponent

    protected abstract fun buildToolbar(): JComponent

    val component: JComponent by lazy {
        JPanel(BorderLayout()).apply {
            add(buildToolbar(), BorderLayout.WEST)
            add(buildContent(), BorderLayout.CENTER)
        }
    }
}
