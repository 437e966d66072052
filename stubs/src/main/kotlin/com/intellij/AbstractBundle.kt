// Stand-in for the host's message bundles (com.intellij): written from the plug-in's calls alone.
package com.intellij

import java.text.MessageFormat
import java.util.ResourceBundle

/** Reads the bundle through the class loader of the subclass, so each plug-in part finds its own file. */
abstract class AbstractBundle(private val pathToBundle: String) {
    private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle(pathToBundle, java.util.Locale.ROOT, javaClass.classLoader) }

    fun getMessage(key: String, vararg params: Any): String {
        val pattern = if (bundle.containsKey(key)) bundle.getString(key) else "!$key!"
        return if (params.isEmpty()) pattern else MessageFormat.format(pattern, *params)
    }
}
