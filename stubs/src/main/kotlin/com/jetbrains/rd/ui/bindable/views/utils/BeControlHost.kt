// Stand-in for the host's back-end control hosts (com.jetbrains.rd.ui.bindable.views.utils): written from the plug-in's calls alone.
package com.jetbrains.rd.ui.bindable.views.utils

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.ui.bindable.ViewBinders
import com.jetbrains.rd.ui.bindable.views.listControl.IActionOwner
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyBase
import com.jetbrains.rdclient.ui.bindableUi.getView
import java.awt.BorderLayout
import javax.swing.JPanel

/**
 * Shows the control that the property holds, empty while it holds none, and calls [onChange] after each swap. A
 * control is drawn by the view binder registered for its class (as a one-action toolbar if the binder owns an
 * action), else by the host's own view.
 */
class BeControlHost : JPanel(BorderLayout()) {
    fun bind(lifetime: Lifetime, property: IPropertyBase<BeControl?>, onChange: () -> Unit) =
        property.view(lifetime) { lt, control ->
            removeAll()
            if (control != null) add(view(control, lt), BorderLayout.CENTER)
            onChange()
        }

    private fun view(control: BeControl, lifetime: Lifetime) = when (val binder = ViewBinders.find(control)) {
        null -> getView(control, lifetime, null)
        is IActionOwner<*> -> {
            @Suppress("UNCHECKED_CAST")
            val action = (binder as IActionOwner<BeControl>).getAction(lifetime, control)
            ActionManager.getInstance().createActionToolbar(control.kind, DefaultActionGroup(action), true).component
        }
        else -> binder.bind(control, lifetime)
    }
}
