// Stand-in for the host's flame chart colours (com.intellij.profiler.ui.flamechart): written from the plug-in's calls alone.
package com.intellij.profiler.ui.flamechart

import java.awt.Color

/** What a colour is for: a node's background or text in each of its states, or the border of the focused search match. */
enum class ColorType {
    BACKGROUND, HIGHLIGHTED_BACKGROUND, SHADOWED_BACKGROUND, SEARCH_MATCH_BACKGROUND, SEARCH_MISMATCH_BACKGROUND,
    FOREGROUND, HIGHLIGHTED_FOREGROUND, SHADOWED_FOREGROUND,
    SEARCH_FOCUSED_BORDER;

    companion object {
        fun findForegroundType(highlighted: Boolean, shadowed: Boolean): ColorType = when {
            highlighted -> HIGHLIGHTED_FOREGROUND
            shadowed -> SHADOWED_FOREGROUND
            else -> FOREGROUND
        }

        /** The highlighted node wins; while a search runs, its matches stand out; else shadowed nodes fade. */
        fun findBackgroundType(searchActive: Boolean, matching: Boolean, highlighted: Boolean, shadowed: Boolean): ColorType = when {
            highlighted -> HIGHLIGHTED_BACKGROUND
            searchActive -> if (matching) SEARCH_MATCH_BACKGROUND else SEARCH_MISMATCH_BACKGROUND
            shadowed -> SHADOWED_BACKGROUND
            else -> BACKGROUND
        }
    }
}

/** The colours of one kind of node, all worked out from its base colour. */
class FlameChartColorScheme(private val base: Color) {
    fun color(type: ColorType): Color = when (type) {
        ColorType.BACKGROUND, ColorType.SEARCH_MATCH_BACKGROUND -> base
        ColorType.HIGHLIGHTED_BACKGROUND -> base.brighter()
        ColorType.SHADOWED_BACKGROUND, ColorType.SEARCH_MISMATCH_BACKGROUND -> mix(base, Color.WHITE)
        ColorType.FOREGROUND, ColorType.HIGHLIGHTED_FOREGROUND -> if (luminance(base) > 128) Color.BLACK else Color.WHITE
        ColorType.SHADOWED_FOREGROUND -> Color.GRAY
        ColorType.SEARCH_FOCUSED_BORDER -> base.darker()
    }

    private fun mix(a: Color, b: Color) = Color((a.red + b.red) / 2, (a.green + b.green) / 2, (a.blue + b.blue) / 2)

    private fun luminance(c: Color) = (c.red * 299 + c.green * 587 + c.blue * 114) / 1000
}

object FlameChartColors {
    /** The nodes of the profiled code. */
    @JvmField
    val JAVA = FlameChartColorScheme(Color(0xF2A65A))

    /** Nodes drawn in the background colour of callers, as for system code. */
    @JvmField
    val PARENT = FlameChartColorScheme(Color(0xB8C4D0))

    /** Nodes too small to matter. */
    @JvmField
    val PALE = FlameChartColorScheme(Color(0xE4E4E4))
}
