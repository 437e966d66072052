// Stand-in for the host's HTML pieces (com.intellij.openapi.util.text): written from the plug-in's calls alone.
package com.intellij.openapi.util.text

/** A piece of HTML; toString is its markup. */
class HtmlChunk private constructor(private val html: String) {
    override fun toString() = html

    companion object {
        /** Plain text, with the characters that HTML reads as markup escaped. */
        @JvmStatic
        fun text(text: String): HtmlChunk = HtmlChunk(buildString {
            for (c in text) append(when (c) { '<' -> "&lt;"; '>' -> "&gt;"; '&' -> "&amp;"; '"' -> "&quot;"; '\'' -> "&#39;"; else -> c })
        })
    }
}
