// Stand-in for the host's view binders (com.jetbrains.rd.ui.bindable): written from the plug-in's calls alone.
// A part registers the binder of a view model class as <viewBinder viewModel="CLASS" implementation="BINDER"/> in the
// com.jetbrains.rd.ui namespace; the host looks it up by the model's class.
package com.jetbrains.rd.ui.bindable

import com.intellij.standin.Host
import com.jetbrains.rd.util.lifetime.Lifetime
import javax.swing.JComponent

interface ViewBinder<T> {
    fun bind(viewModel: T, lifetime: Lifetime): JComponent
}

object ViewBinders {
    const val EP_NAME = "com.jetbrains.rd.ui.viewBinder"

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> find(viewModel: T): ViewBinder<T>? =
        Host.registrations(EP_NAME).firstOrNull { it.attribute("viewModel") == viewModel.javaClass.name }?.instantiate() as ViewBinder<T>?
}
