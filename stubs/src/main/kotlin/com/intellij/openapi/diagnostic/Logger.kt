// Stand-in for the host's logging (com.intellij.openapi.diagnostic): written from the plug-in's calls alone.
package com.intellij.openapi.diagnostic

import com.intellij.standin.Host

class Logger private constructor(private val category: String) {
    fun info(message: String) = Host.print("[log] $message")
    fun warn(message: String) = Host.print("[log warn] $message")
    /**
     * Dropped here, with trace too; the host writes them once that level is enabled.
     */
    fun debug(message: String) {}
    fun trace(message: String) {}
    fun warn(t: Throwable) = Host.print("[log warn] $category: $t")
    fun error(message: String) = Host.print("[log error] $message")
    fun error(t: Throwable) = Host.print("[log error] $category: $t")
    fun error(message: String, t: Throwable) = Host.print("[log error] $message: $t")
    fun error(message: () -> String) = error(message())

    companion object {
        @JvmStatic
        fun getInstance(category: Class<*>): Logger = Logger(category.name)
    }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)
