/*
 * Renders a flame graph whose nodes index into a FlameGraphTree. A node's offset selects both its
 * metadata (namespace, signature, flags, payload, counts) and its raw payload in tree.nodes.
 * beforePaint measures the ellipsis for the current font, and paintText uses those widths to skip
 * narrow nodes and to shorten labels with a binary search over prefix widths. Text and background
 * colors come from the JAVA scheme; they switch to PALE for nodes whose share of the total is at
 * or below filterValue, and backgrounds switch to PARENT for system frames. The panel's selection,
 * hover and search state choose the ColorType, and tooltips are built from table strings that are
 * decoded once and cached.
 */
package com.jetbrains.dotTrace.views.flamegraph

import com.intellij.profiler.ui.flamechart.ColorType
import com.intellij.profiler.ui.flamechart.FlameChartColorScheme
import com.intellij.profiler.ui.flamechart.FlameChartColors
import com.intellij.profiler.ui.flamegraph.DefaultFlameGraphRenderer
import com.intellij.profiler.ui.flamegraph.FlameGraphModel
import com.intellij.profiler.ui.flamegraph.FlameGraphNode
import com.intellij.profiler.ui.flamegraph.FlameGraphPanel
import com.intellij.util.ui.JBUI
import com.intellij.xml.util.XmlStringUtil
import com.jetbrains.rider.model.Flags
import com.jetbrains.rider.model.FlameGraphTree
import java.awt.Color
import java.awt.Font
import java.awt.FontMetrics
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.geom.Rectangle2D
import java.awt.geom.RectangularShape

/**
 * Every metadata and payload lookup reads tree, so each node's offset must be a valid index into
 * both tree.metadata and tree.nodes.
 */
internal class FlameChartColorsRenderer(private val tree: FlameGraphTree) : DefaultFlameGraphRenderer<FlameGraphViewNode>() {

    /**
     * Share threshold set by callers: nodes whose fractionOfAllCalls is at or below it get PALE
     * text and background, so at 0.0 only nodes with no share are paled.
     */
    var filterValue = 0.0

    /**
     * Both widths are recomputed in beforePaint and are 0 until it runs, so paintText must run
     * after beforePaint with the same font.
     */
    private var ellipsisWidth = 0
    private var minimumStringWidth = 0


    override fun beforePaint(component: FlameGraphPanel<FlameGraphViewNode>, g: Graphics2D) {
        super.beforePaint(component, g)
        ellipsisWidth = g.fontMetrics.stringWidth(ELLIPSIS)
        // A label needs room for the ellipsis plus a margin on each side; nodes narrower than this
        // get no text.
        minimumStringWidth = ellipsisWidth + 2 * LEFT_MARGIN_PX
    }

    override fun getDisplayableText(model: FlameGraphModel<FlameGraphViewNode>, node: FlameGraphViewNode): String {
        // Namespace and signature are joined with no separator; the painted label uses the
        // signature only.
        return tree.metadata[node.offset].namespace + tree.metadata[node.offset].methodSignature
    }

    override fun paintText(component: FlameGraphPanel<FlameGraphViewNode>, g: Graphics2D,
                           bounds: FlameGraphNode<FlameGraphViewNode>, realShape: RectangularShape) {
        val nodeWidth = component.calculateWidth(bounds)
        val nodeHeight = component.calculateHeight(bounds)
        if (nodeWidth < minimumStringWidth) return
        val foreType = foregroundType(component, bounds)

        // The filter check comes first, so a paled node keeps PALE text even when highlighted or
        // shadowed; otherwise the JAVA scheme is used, with PARENT as the fallback.
        val foregroundColor =
            if (bounds.content.fractionOfAllCalls() <= filterValue)
                FlameChartColors.PALE.color(foreType)
            else
                getColor { it.color(foreType) }.orDefault { FlameChartColors.PARENT.color(foreType) }

        // Copying through rgb drops any alpha of the scheme color and leaves an opaque color.
        g.color = Color(foregroundColor.rgb)

        val x = JBUI.scale(LEFT_MARGIN_PX)
        // Bold is set on g itself, so the metrics read below measure the bold face.
        if (component.searchResultNode === bounds) {
            g.font = g.font.deriveFont(Font.BOLD)
        }

        val fontMetrics = g.getFontMetrics(g.font)
        // Baseline sits a little below the vertical middle: for nodeHeight 20 and ascent 10, y =
        // 10 + 4 = 14.
        val y = nodeHeight / 2 + fontMetrics.ascent * 2 / 5
        // Clip width is the node width minus the scaled left margin, and fillTextInsideNode
        // subtracts 2 * LEFT_MARGIN_PX from it again.
        val clip = Rectangle(x, y, nodeWidth - x, component.height)
        if (clip.width > minimumStringWidth) {
            val text = fillTextInsideNode(bounds.content, clip, g.fontMetrics)
            g.drawString(text, x, y)
        }
    }

    /**
     * Always asks the JAVA scheme; a null result falls through to orDefault at the call sites.
     */
    private fun getColor(colorFunction: (FlameChartColorScheme) -> Color?): Color? {
        return colorFunction(FlameChartColors.JAVA)
    }

    private fun Color?.orDefault(producer: () -> Color): Color {
        return this ?: producer()
    }

    override fun getTooltipText(model: FlameGraphModel<FlameGraphViewNode>, node: FlameGraphViewNode): String? {
        val metadata = tree.metadata[node.offset]
        val displayableText: String = getDisplayableText(model, node)
        // Low 32 bits of the literal; every decodeString call in this tooltip gets this same seed.
        val seed = 47983444282764L.toInt()

        // Decoded fragments wrap the display text, the payload, two percentages and the optional
        // counts; only displayableText is XML-escaped.
        return buildString {
            append(decodeString(-69633906, 69642100, seed))
            append(
                decodeString(-69633907, 69657777, seed),
                XmlStringUtil.escapeString(displayableText),
                decodeString(-69633908, -69636638, seed)
            )
            append(decodeString(-69633901, 69659961, seed))
            append(metadata.payload, decodeString(-69633902, -69633487, seed))
            // Fractions are scaled to percent: a payload of 30 under a parent of 120, with a total
            // of 600, gives 25 and 5.
            append(
                String.format(
                    decodeString(-69633903, 69649887, seed),
                    node.fractionOfParentCall() * 100,
                    node.fractionOfAllCalls() * 100
                )
            )
            if (metadata.counts != null) {
                append(metadata.counts, decodeString(-69633897, -69644967, seed))
            }
            append(decodeString(-69633898, 69654655, seed))
        }
    }


    fun fillTextInsideNode(
        node: FlameGraphViewNode,
        rect: Rectangle2D,
        fontMetrics: FontMetrics
    ): String {
        val text = node.text

        // Maximum size of the string constrained by the width of the node
        val maxSize = rect.width - 2 * LEFT_MARGIN_PX

        // The comparison is strict, so a label exactly as wide as maxSize is shortened too.
        if (fontMetrics.stringWidth(text).toDouble() < maxSize) {
            return text
        }

        return fillLongestStringWithEllipsis(text, maxSize, fontMetrics)
    }

    /**
     * Returns the longest prefix that still fits with the ellipsis appended, or an empty string
     * when not even one character fits.
     */
    private fun fillLongestStringWithEllipsis(text: String, availableWidth: Double, fontMetrics: FontMetrics): String {
        val charArray = CharArray(text.length)
        text.toCharArray(charArray, 0, 0, text.length)
        // The predicate is false for short prefixes and true once prefix plus ellipsis overflows.
        // The search therefore finds the first length that overflows, and the -1 steps back to the
        // longest one that fits. With 6px characters and 30px left after the ellipsis, length 6 is
        // the first to overflow, so 5 characters are kept.
        val sizeToFill: Int = findFirstOccurrence(0, text.length) { lengthToCheck ->
            fontMetrics.charsWidth(charArray, 0, lengthToCheck) + ellipsisWidth > availableWidth
        } - 1
        // sizeToFill is -1 when length 0 already overflows and -2 when no length in range
        // overflows; both give an empty string.
        return if (sizeToFill > 0) String(charArray, 0, sizeToFill) + ELLIPSIS else ""
    }

    // Binary search for the smallest value in start..end at which the monotone predicate holds, or -1
    fun findFirstOccurrence(start: Int, end: Int, predicate: (Int) -> Boolean): Int {
        var low = start
        var high = end
        // The answer, if any, stays within low..high; mid is always below high, so end itself is
        // tested only by the final check.
        while (low < high) {
            val mid = low + (high - low) / 2
            if (predicate(mid)) {
                high = mid
            } else {
                low = mid + 1
            }
        }
        // If the predicate never held, low has reached end and this check decides. For start 0,
        // end 10 and a predicate true from 4, the bounds narrow to 4 and 4 is returned.
        return if (predicate(low)) low else -1
    }

    /**
     * Painted label: the signature without the namespace.
     */
    private val FlameGraphViewNode.text: String
        get() = tree.metadata[offset].methodSignature


    private val FlameGraphViewNode.isSystem: Boolean
        get() = Flags.SYSTEM in tree.metadata[offset].flags

    private fun FlameGraphViewNode.fractionOfParentCall(): Double {
        val node = tree.nodes[offset]
        // A negative parentOffset marks a node without a parent, which counts as the whole of its
        // parent, 1.0.
        return if (0 <= node.parentOffset) rawPayload.toDouble() / tree.nodes[node.parentOffset].rawPayload else 1.0
    }

    private fun FlameGraphViewNode.fractionOfAllCalls(): Double =
        rawPayload.toDouble() / tree.nodes.last().rawPayload

    override fun getBackgroundColor(
        component: FlameGraphPanel<FlameGraphViewNode>,
        bounds: FlameGraphNode<FlameGraphViewNode>
    ): Color {
        val backType = backgroundType(component, bounds)
        // The filter check wins over the system flag; system frames get PARENT colors instead of
        // the JAVA scheme.
        return if (bounds.content.fractionOfAllCalls() <= filterValue) {
            FlameChartColors.PALE.color(backType)
        }
        else if (bounds.content.isSystem) {
            FlameChartColors.PARENT.color(backType)
        }
        else
            getColor { it.color(backType) }.orDefault { FlameChartColors.PARENT.color(backType) }
    }

    override fun getBorderColor(
        component: FlameGraphPanel<FlameGraphViewNode>,
        bounds: FlameGraphNode<FlameGraphViewNode>
    ): Color? {
        return if (component.searchResultNode === bounds)
            // The search result gets the scheme's focused border color, or null when that color
            // equals TRANSPARENT; other nodes use the default border.
            getColor { it.color(ColorType.SEARCH_FOCUSED_BORDER) }?.takeIf { it != TRANSPARENT }
        else
            super.getBorderColor(component, bounds)
    }

    private fun foregroundType(
        component: FlameGraphPanel<FlameGraphViewNode>,
        bounds: FlameGraphNode<FlameGraphViewNode>
    ): ColorType {
        val highlighted = component.highlightedNode === bounds
        val shadowed = isShadowed(component, bounds)
        return ColorType.findForegroundType(highlighted, shadowed)
    }

    private fun backgroundType(
        component: FlameGraphPanel<FlameGraphViewNode>,
        bounds: FlameGraphNode<FlameGraphViewNode>
    ): ColorType {
        val searching = component.isSearchActive
        // matches is queried only while a search is active.
        val matches = searching && component.isMatchingSearch(bounds)
        val highlighted = component.highlightedNode === bounds
        val shadowed = isShadowed(component, bounds)
        return ColorType.findBackgroundType(searching, matches, highlighted, shadowed)
    }

    private fun isShadowed(
        component: FlameGraphPanel<FlameGraphViewNode>,
        bounds: FlameGraphNode<FlameGraphViewNode>
    ): Boolean {
        // With no selection, no node is shadowed.
        val selected = component.selectedNode ?: return false
        val higherThanSelected = bounds.depth < selected.depth
        val leftSubtreeOrSelected = bounds.start >= selected.start
        val rightSubtreeOrSelected = bounds.end <= selected.end
        // A node is shadowed when it sits above the selected depth or its start..end span lies
        // outside the selected span. With a selected node at depth 3 spanning 0.2..0.5, a depth-4
        // node at 0.3..0.4 is not shadowed. A depth-2 node is shadowed, and so is a depth-4 node
        // at 0.4..0.6.
        return higherThanSelected || !(leftSubtreeOrSelected && rightSubtreeOrSelected)
    }

    companion object {
        /**
         * Scaled through JBUI for the text x position, but used unscaled in minimumStringWidth and
         * maxSize.
         */
        const val LEFT_MARGIN_PX = 2
        const val ELLIPSIS = ""

        /**
         * encodedStrings holds the table built in init; decodedStrings caches each slot's decoded
         * text and is filled lazily by decodeString.
         */
        private val encodedStrings: Array<String?>
        private val decodedStrings: Array<String?>

        // Builds the table of encoded strings that decodeString works on
        init {
            val strings = arrayOfNulls<String>(25)
            var count = 0
            var data = ""
            var chunkLength = 4
            var mask = 5
            var position = -1
            var lastBlock = false
            while (true) {
                position++
                val chars = data.substring(position, position + chunkLength).toCharArray()
                var i = 0
                do {
                    val salt = when (i % 7) {
                        0 -> 22
                        1 -> 42
                        2 -> 7
                        3 -> 69
                        4 -> 102
                        5 -> 32
                        else -> 81
                    }
                    chars[i] = (chars[i].code xor (mask xor salt)).toChar()
                    i++
                } while (i < chars.size)
                strings[count++] = String(chars).intern()
                position += chunkLength
                if (position < data.length) {
                    chunkLength = data[position].code
                    continue
                }
                if (lastBlock) break
                data = ""
                chunkLength = 2
                mask = 95
                position = -1
                lastBlock = true
            }
            encodedStrings = strings
            decodedStrings = arrayOfNulls(25)
        }

        /**
         * getBorderColor compares the focused border color with this fully transparent color and
         * returns null on a match.
         */
        private val TRANSPARENT = Color(0, 0, 0, 0)

        // Decodes an entry of the string table once and caches the result
        private fun decodeString(slotKey: Int, charKey: Int, seed: Int): String {
            // The slot index comes from slotKey, seed and a fixed mask, kept to 16 bits; it must
            // land inside the 25-entry arrays.
            val slot = (slotKey xor seed xor -0x4af1) and 0xffff
            if (decodedStrings[slot] == null) {
                val chars = encodedStrings[slot]!!.toCharArray()
                // A per-string shift is looked up from the low byte of the first encoded char.
                val shift = when (chars[0].code and 0xff) {
                    0 -> 217; 1 -> 50; 2 -> 255; 3 -> 254; 4 -> 126; 5 -> 203; 6 -> 234; 7 -> 49
                    8 -> 106; 9 -> 168; 10 -> 109; 11 -> 155; 12 -> 71; 13 -> 143; 14 -> 208; 15 -> 161
                    16 -> 232; 17 -> 189; 18 -> 27; 19 -> 240; 20 -> 154; 21 -> 68; 22 -> 142; 23 -> 58
                    24 -> 165; 25 -> 16; 26 -> 241; 27 -> 81; 28 -> 185; 29 -> 227; 30 -> 42; 31 -> 249
                    32 -> 78; 33 -> 63; 34 -> 132; 35 -> 138; 36 -> 246; 37 -> 129; 38 -> 221; 39 -> 22
                    40 -> 1; 41 -> 90; 42 -> 205; 43 -> 29; 44 -> 223; 45 -> 157; 46 -> 116; 47 -> 15
                    48 -> 236; 49 -> 160; 50 -> 194; 51 -> 229; 52 -> 8; 53 -> 149; 54 -> 48; 55 -> 153
                    56 -> 170; 57 -> 134; 58 -> 211; 59 -> 128; 60 -> 145; 61 -> 26; 62 -> 238; 63 -> 230
                    64 -> 7; 65 -> 245; 66 -> 196; 67 -> 24; 68 -> 248; 69 -> 152; 70 -> 77; 71 -> 74
                    72 -> 144; 73 -> 210; 74 -> 95; 75 -> 99; 76 -> 13; 77 -> 122; 78 -> 176; 79 -> 102
                    80 -> 178; 81 -> 73; 82 -> 96; 83 -> 244; 84 -> 20; 85 -> 93; 86 -> 140; 87 -> 105
                    88 -> 204; 89 -> 72; 90 -> 213; 91 -> 171; 92 -> 209; 93 -> 87; 94 -> 214; 95 -> 9
                    96 -> 108; 97 -> 61; 98 -> 252; 99 -> 4; 100 -> 164; 101 -> 224; 102 -> 169; 103 -> 76
                    104 -> 75; 105 -> 182; 106 -> 146; 107 -> 101; 108 -> 167; 109 -> 136; 110 -> 94; 111 -> 177
                    112 -> 89; 113 -> 127; 114 -> 19; 115 -> 46; 116 -> 187; 117 -> 225; 118 -> 163; 119 -> 23
                    120 -> 123; 121 -> 183; 122 -> 181; 123 -> 12; 124 -> 117; 125 -> 18; 126 -> 3; 127 -> 239
                    128 -> 120; 129 -> 45; 130 -> 0; 131 -> 172; 132 -> 82; 133 -> 97; 134 -> 25; 135 -> 115
                    136 -> 38; 137 -> 37; 138 -> 147; 139 -> 159; 140 -> 247; 141 -> 54; 142 -> 166; 143 -> 36
                    144 -> 192; 145 -> 113; 146 -> 251; 147 -> 190; 148 -> 62; 149 -> 64; 150 -> 56; 151 -> 188
                    152 -> 195; 153 -> 250; 154 -> 219; 155 -> 52; 156 -> 59; 157 -> 10; 158 -> 47; 159 -> 226
                    160 -> 98; 161 -> 5; 162 -> 124; 163 -> 180; 164 -> 84; 165 -> 55; 166 -> 235; 167 -> 66
                    168 -> 201; 169 -> 242; 170 -> 86; 171 -> 179; 172 -> 111; 173 -> 131; 174 -> 218; 175 -> 17
                    176 -> 156; 177 -> 34; 178 -> 173; 179 -> 80; 180 -> 228; 181 -> 215; 182 -> 191; 183 -> 112
                    184 -> 103; 185 -> 30; 186 -> 32; 187 -> 184; 188 -> 57; 189 -> 6; 190 -> 137; 191 -> 79
                    192 -> 233; 193 -> 70; 194 -> 44; 195 -> 231; 196 -> 206; 197 -> 118; 198 -> 133; 199 -> 125
                    200 -> 104; 201 -> 121; 202 -> 199; 203 -> 202; 204 -> 35; 205 -> 92; 206 -> 51; 207 -> 197
                    208 -> 175; 209 -> 39; 210 -> 60; 211 -> 148; 212 -> 207; 213 -> 151; 214 -> 100; 215 -> 43
                    216 -> 135; 217 -> 14; 218 -> 88; 219 -> 83; 220 -> 220; 221 -> 65; 222 -> 174; 223 -> 28
                    224 -> 198; 225 -> 69; 226 -> 186; 227 -> 200; 228 -> 85; 229 -> 53; 230 -> 110; 231 -> 33
                    232 -> 130; 233 -> 40; 234 -> 31; 235 -> 193; 236 -> 11; 237 -> 2; 238 -> 212; 239 -> 141
                    240 -> 222; 241 -> 243; 242 -> 158; 243 -> 237; 244 -> 91; 245 -> 67; 246 -> 150; 247 -> 253
                    248 -> 119; 249 -> 41; 250 -> 216; 251 -> 114; 252 -> 21; 253 -> 139; 254 -> 107
                    else -> 162
                }
                // Two running keys come from the low and second bytes of charKey xor seed; each is
                // lowered by shift and wrapped into 0..255.
                val mixed = charKey xor seed
                var evenKey = (mixed and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions use separate keys. After each char, its key is rotated
                // right by 3 within 8 bits and XORed with the decoded char, so each char depends
                // on the earlier chars of the same parity.
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // Cached, so each slot is decoded only once and later calls return the stored
                // string.
                decodedStrings[slot] = String(chars).intern()
            }
            return decodedStrings[slot]!!
        }
    }
}
