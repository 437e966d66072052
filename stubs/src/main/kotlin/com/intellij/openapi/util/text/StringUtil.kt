// Stand-in for the host's string helpers (com.intellij.openapi.util.text): written from the plug-in's calls alone.
package com.intellij.openapi.util.text

object StringUtil {
    @JvmStatic
    fun isEmpty(s: String?): Boolean = s.isNullOrEmpty()
}
