// Stand-in for the host's filter component (com.intellij.util.ui): written from the plug-in's calls alone.
// A button shows the filter's name and current value and runs the popup action; a reset button, shown while a
// value is selected, runs the reset action. The subclass's hooks are called once its constructor has run.
package com.intellij.util.ui

import com.intellij.openapi.application.ApplicationManager
import java.util.function.Supplier
import javax.swing.JButton
import javax.swing.JPanel

abstract class FilterComponent(private val filterName: Supplier<String>) : JPanel() {
    private val popupButton = JButton()
    private val resetButton = JButton("x")
    private var showPopupAction: Runnable? = null

    init {
        add(popupButton)
        add(resetButton)
        popupButton.addActionListener { showPopupAction?.run() }
        ApplicationManager.getApplication().invokeLater {
            installChangeListener { refresh() }
            val reset = createResetAction()
            resetButton.addActionListener { reset.run() }
            refresh()
        }
    }

    abstract fun getCurrentText(): String
    abstract fun getEmptyFilterValue(): String
    abstract fun isValueSelected(): Boolean
    abstract fun installChangeListener(onChange: Runnable)
    abstract fun createResetAction(): Runnable

    protected fun setShowPopupAction(action: Runnable) {
        showPopupAction = action
    }

    private fun refresh() {
        val text = getCurrentText()
        popupButton.text = filterName.get() + if (text == getEmptyFilterValue()) "" else ": $text"
        resetButton.isVisible = isValueSelected()
    }
}
