// Stand-in for the host's component API (com.intellij.openapi.components): written from the plug-in's calls alone.
package com.intellij.openapi.components

interface ComponentManager {
    /** The registered component or service of that class; the stand-in throws when there is none. */
    fun <T> getComponent(componentClass: Class<T>): T

    fun <T> getService(serviceClass: Class<T>): T
}

inline fun <reified T : Any> ComponentManager.getComponent(): T = getComponent(T::class.java)

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)
