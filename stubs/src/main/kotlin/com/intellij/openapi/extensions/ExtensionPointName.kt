// Stand-in for the host's extension points (com.intellij.openapi.extensions): written from the plug-in's calls alone.
// Extensions are the classes that the loaded descriptors register under the point's name.
package com.intellij.openapi.extensions

import com.intellij.standin.Host

class ExtensionPointName<T : Any>(val name: String) {
    val extensionList: List<T> get() = Host.extensions(name)

    fun <V : T> findExtension(instanceOf: Class<V>): V? = extensionList.firstOrNull { instanceOf.isInstance(it) }?.let(instanceOf::cast)

    companion object {
        @JvmStatic
        fun <T : Any> create(name: String) = ExtensionPointName<T>(name)
    }
}
