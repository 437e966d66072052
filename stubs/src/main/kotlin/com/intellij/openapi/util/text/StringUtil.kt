// Stand-in for the host's string helpers (com.intellij.openapi.util.text): written from the plug-in's calls alone.
package com.intellij.openapi.util.text

object StringUtil {
    @JvmStatic
    fun isEmpty(s: String?): Boolean = s.isNullOrEmpty()

    /** A text longer than maxLength keeps its start and its last suffixLength characters around an ellipsis. */
    @JvmStatic
    fun shortenTextWithEllipsis(text: String, maxLength: Int, suffixLength: Int, useEllipsisSymbol: Boolean): String {
        if (text.length <= maxLength) return text
        val ellipsis = if (useEllipsisSymbol) "\u2026" else "..."
        return text.take(maxLength - suffixLength - ellipsis.length) + ellipsis + text.takeLast(suffixLength)
    }
}
