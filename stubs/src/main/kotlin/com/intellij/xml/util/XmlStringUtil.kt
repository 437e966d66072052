// Stand-in for the host's markup helpers (com.intellij.xml.util): written from the plug-in's calls alone.
package com.intellij.xml.util

object XmlStringUtil {
    /** The text with the characters that markup gives a meaning to written as entities. */
    @JvmStatic
    fun escapeString(text: String?): String = text.orEmpty()
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
