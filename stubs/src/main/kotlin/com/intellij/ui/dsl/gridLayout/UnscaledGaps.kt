// Stand-in for the host's UI DSL gaps (com.intellij.ui.dsl.gridLayout): written from the plug-in's calls alone.
package com.intellij.ui.dsl.gridLayout

/** Space around a cell, in pixels. */
data class UnscaledGaps(val top: Int = 0, val left: Int = 0, val bottom: Int = 0, val right: Int = 0) {
    companion object {
        @JvmField
        val EMPTY = UnscaledGaps()
    }
}
