// Stand-in for the host's user data keys (com.intellij.openapi.util): written from the plug-in's calls alone.
package com.intellij.openapi.util

class Key<T>(private val name: String) {
    override fun toString() = name

    companion object {
        @JvmStatic
        fun <T> create(name: String) = Key<T>(name)
    }
}

interface UserDataHolder {
    fun <T> getUserData(key: Key<T>): T?
    fun <T> putUserData(key: Key<T>, value: T?)
}

open class UserDataHolderBase : UserDataHolder {
    private val data = HashMap<Key<*>, Any?>()

    @Suppress("UNCHECKED_CAST")
    override fun <T> getUserData(key: Key<T>): T? = data[key] as T?

    override fun <T> putUserData(key: Key<T>, value: T?) {
        if (value == null) data.remove(key) else data[key] = value
    }
}
