// Stand-in for the host's component API (com.intellij.openapi.components): written from the plug-in's calls alone.
package com.intellij.openapi.components

/** Marks a light service: the host creates it on first request, with no registration. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class Service(vararg val value: Level = []) {
    enum class Level { APP, PROJECT }
}

interface ComponentManager {
    /** The registered component or service of that class; the stand-in throws when there is none. */
    fun <T> getComponent(componentClass: Class<T>): T

    fun <T> getService(serviceClass: Class<T>): T

    /** The service if it was created already, else null. */
    fun <T> getServiceIfCreated(serviceClass: Class<T>): T?
}

inline fun <reified T : Any> ComponentManager.getComponent(): T = getComponent(T::class.java)

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)

inline fun <reified T : Any> ComponentManager.serviceOrNull(): T? = runCatching { getService(T::class.java) }.getOrNull()
