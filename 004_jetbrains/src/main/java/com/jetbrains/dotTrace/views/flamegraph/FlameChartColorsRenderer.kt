/*
 * Draws flame graph nodes whose offsets index the FlameGraphTree's metadata and nodes lists, which
 * supply signatures, flags and payloads. beforePaint has to run before paintText, because it
 * caches the ellipsis and minimum text widths that paintText and the trimming helpers read. Colors
 * depend on the node's payload share against filterValue, on the SYSTEM flag, and on the panel's
 * hover, selection and search state. Tooltips join fixed pieces, which the nested BootstrapHost
 * decodes once each and caches, with escaped node data.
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

class FlameChartColorsRenderer(private val tree: FlameGraphTree) : DefaultFlameGraphRenderer<FlameGraphViewNode>() {

    companion object {
        /**
         * Applied on both sides: fillTextInsideNode and minimumStringWidth count it twice, while
         * paintText scales it with JBUI.scale only for the x indent.
         */
        const val LEFT_MARGIN_PX = 2
        const val ELLIPSIS = ""
        /**
         * getBorderColor compares the scheme's color with this value and turns a match into a null
         * border.
         */
        private val TRANSPARENT = Color(0, 0, 0, 0)

        /**
         * As a Kotlin object, it runs its init on first access. The first table holds unpacked
         * entries, and the second table caches decodeString results in the same slots.
         */
        private object BootstrapHost {
            private var obfuscatedStringTable = arrayOfNulls<String>(25)
            private val obfuscatedStringTable2 = arrayOfNulls<String>(25)
            // Indexed by the low byte of an entry's first char; decodeString's getOrElse supplies
            // a fallback for any index past the end.
            private var obfuscatedKeyTable = intArrayOf(
                97, 146, 2, 122, 27, 159, 168, 107, 41, 12, 113, 220, 96, 237, 160, 185,
                103, 73, 157, 135, 183, 67, 7, 198, 195, 100, 43, 162, 71, 246, 46, 136,
                44, 254, 187, 112, 174, 154, 48, 194, 14, 140, 182, 19, 50, 227, 56, 224,
                216, 90, 149, 145, 253, 176, 161, 155, 181, 55, 10, 58, 250, 212, 247, 180,
                243, 99, 31, 76, 189, 125, 13, 151, 126, 193, 225, 102, 165, 53, 1, 52,
                66, 117, 75, 21, 164, 178, 206, 158, 29, 8, 153, 171, 80, 51, 78, 18,
                127, 17, 79, 169, 81, 167, 218, 20, 244, 84, 105, 118, 6, 54, 89, 110,
                16, 219, 38, 49, 245, 215, 170, 207, 119, 3, 95, 196, 148, 24, 240, 184,
                143, 203, 228, 5, 141, 37, 199, 74, 197, 85, 57, 22, 123, 77, 166, 109,
                93, 88, 233, 134, 15, 61, 191, 98, 147, 64, 241, 120, 92, 82, 231, 217,
                144, 34, 223, 128, 150, 175, 35, 106, 205, 213, 202, 172, 209, 26, 124, 45,
                235, 214, 186, 83, 242, 163, 108, 137, 11, 32, 192, 36, 72, 69, 173, 101,
                139, 201, 114, 25, 229, 4, 133, 0, 179, 42, 9, 232, 129, 255, 86, 248,
                33, 68, 234, 188, 62, 249, 115, 60, 130, 111, 200, 230, 63, 30, 40, 39,
                239, 252, 238, 221, 65, 152, 210, 236, 59, 226, 28, 132, 23, 190, 131, 142,
                211, 91, 204, 177, 251, 70, 222, 47, 121, 156, 138, 104, 94, 208, 116,
            )
            // Cycled by j % 7 within each chunk, so the eighth char (j = 7) reuses the first
            // value.
            private val unpackMask = intArrayOf(112, 103, 51, 69, 57, 41, 14)
            private var unpackedCount = 0

            init {
                // The calls run in this order, so the first blob's chunks take the lower slots and
                // the second blob's chunks follow.
                unpackStrings("", 4, 15)
                unpackStrings("", 2, 105)
            }

            // Each blob holds chunks prefixed by their length char; the first chunk's length is passed in.
            private fun unpackStrings(packed: String, firstLength: Int, key: Int) {
                var pos = 0
                var length = firstLength
                while (true) {
                    val chars = packed.substring(pos, pos + length).toCharArray()
                    for (j in chars.indices) {
                        // Each char is xored with key xor the cycled mask value; j restarts at 0
                        // for every chunk.
                        chars[j] = (chars[j].code xor (key xor unpackMask[j % 7])).toChar()
                    }
                    obfuscatedStringTable[unpackedCount++] = String(chars).intern()
                    pos += length
                    if (pos >= packed.length) break
                    // The char after a chunk gives the next chunk's length as its code, and pos++
                    // skips it.
                    length = packed[pos].code
                    pos++
                }
            }

            fun unwrapState(exception: IllegalStateException): IllegalStateException {
                // Returns the same exception object unchanged.
                return exception
            }

            // Decodes and caches the table entry selected by the index and key arguments.
            fun decodeString(stringIndex: Int, tag: Int, tableHash: Int): String {
                // The argument is folded with tableHash and a constant, then masked to 16 bits;
                // only results from 0 to 24 address a slot.
                val index = ((stringIndex xor tableHash) xor 0xFFFFE5C4.toInt()) and 0xFFFF
                if (obfuscatedStringTable2[index] != null) {
                    return obfuscatedStringTable2[index]!!
                } else {
                    val s = obfuscatedStringTable
                    val chars = s[index]!!.toCharArray()
                    // The first char's low byte selects a key value that both running states
                    // subtract.
                    val keyIndex = obfuscatedKeyTable.getOrElse(chars[0].code and 0xFF) { 0x57 }
                    // state1 and state2 come from the low and second bytes of tag xor tableHash
                    // minus keyIndex, wrapped into 0..255. For example, 3 - 10 = -7 becomes 249.
                    var state1 = (((tag xor tableHash) shr 0) and 0xFF) - keyIndex
                    if (state1 < 0) state1 += 0x100
                    var state2 = (((tag xor tableHash) shr 8) and 0xFF) - keyIndex
                    if (state2 < 0) state2 += 0x100
                    for (i in chars.indices) {
                        val char = chars[i]
                        // Even positions use state1 and odd positions use state2, so the two
                        // interleaved streams decode independently.
                        if (i % 2 == 0) {
                            chars[i] = (char.code xor state1).toChar()
                            // Within 8 bits this rotates the state left by 5 and then xors in the
                            // decoded char. Each output therefore depends on all earlier chars of
                            // the same parity.
                            state1 = (state1 shl 0x5 or (state1 ushr 0x3)) xor chars[i].code
                            state1 = state1 and 0xFF
                        } else {
                            chars[i] = (char.code xor state2).toChar()
                            state2 = (state2 shl 0x5 or (state2 ushr 0x3)) xor chars[i].code
                            state2 = state2 and 0xFF
                        }
                    }
                    val result = String(chars).intern()
                    // Cached results are returned directly on later calls with the same index.
                    obfuscatedStringTable2[index] = result
                    return obfuscatedStringTable2[index]!!
                }
            }
        }
    }

    /**
     * Set by beforePaint; both this field and minimumStringWidth stay 0 until the first paint.
     */
    private var ellipsisWidth: Int = 0
    private var minimumStringWidth: Int = 0
    /**
     * Compared with fractionOfAllCalls. A node with 40 of 1000 payload (0.04) is painted pale when
     * this is 0.05.
     */
    var filterValue: Double = 0.0

    fun fillTextInsideNode(node: FlameGraphViewNode, rect: Rectangle2D, fontMetrics: FontMetrics): String {
        val text = getText(node)
        // Margins are removed from both sides. Because the check is strict, text exactly as wide
        // as w is still trimmed; with a width of 100, w is 96.
        val w = rect.width - 2 * LEFT_MARGIN_PX
        return if (fontMetrics.stringWidth(text) < w)
            text
        else
            fillLongestStringWithEllipsis(text, w, fontMetrics)
    }

    private fun fillLongestStringWithEllipsis(text: String, availableWidth: Double, metrics: FontMetrics): String {
        val textArray = text.toCharArray()
        // Finds the shortest prefix whose width plus the ellipsis overflows, then subtracts 1. If
        // 8 chars overflow and 7 fit, the result is 7 chars plus ELLIPSIS.
        val index = findFirstOccurrence(0, text.length) { lengthToCheck ->
            metrics.charsWidth(textArray, 0, lengthToCheck) + ellipsisWidth > availableWidth
        } - 1
        // A result of -1 from the search, or a first overflow at length 0 or 1, yields an empty
        // string.
        return if (index > 0)
            String(textArray, 0, index) + ELLIPSIS
        else ""
    }

    /**
     * Binary search over [start, end] for a predicate that is false and then true. With 0..10 and
     * a predicate true from 4, h steps 5, 2, 4, 3 and returns 4; -1 means even end fails.
     */
    fun findFirstOccurrence(start: Int, end: Int, predicate: (Int) -> Boolean): Int {
        var i = start
        var j = end
        while (i < j) {
            val h = i + (j - i) / 2
            if (predicate(h)) j = h else i = h + 1
        }
        return if (predicate(i)) i else -1
    }

    private fun getText(node: FlameGraphViewNode): String {
        // Only the signature is used here; the tooltip text from getDisplayableText also prepends
        // the namespace.
        return tree.metadata[node.offset].methodSignature
    }

    private fun isSystem(node: FlameGraphViewNode): Boolean {
        return tree.metadata[node.offset].flags.contains(Flags.SYSTEM)
    }

    private fun fractionOfParentCall(node: FlameGraphViewNode): Double {
        // This is the node's own tree entry; its parentOffset points to the parent, and a negative
        // value marks the root, which gets 1.0.
        val parentNode = tree.nodes[node.offset]
        return if (parentNode.parentOffset >= 0) {
            // A payload of 30 under a parent with 120 gives 0.25.
            node.rawPayload / tree.nodes[parentNode.parentOffset].rawPayload.toDouble()
        } else 1.0
    }

    private fun fractionOfAllCalls(node: FlameGraphViewNode): Double {
        // The last tree entry's payload serves as the total, so 50 of 200 gives 0.25. An empty
        // node list makes last() throw.
        return node.rawPayload / tree.nodes.last().rawPayload.toDouble()
    }

    override fun getDisplayableText(
        model: FlameGraphModel<FlameGraphViewNode>,
        node: FlameGraphViewNode
    ): String {
        // Namespace and signature are joined without any separator added here.
        return tree.metadata[node.offset].namespace + tree.metadata[node.offset].methodSignature
    }

    override fun beforePaint(component: FlameGraphPanel<FlameGraphViewNode>, g: Graphics2D) {
        // The widths are measured from g's current font after the superclass has prepared it.
        super.beforePaint(component, g)
        ellipsisWidth = g.fontMetrics.stringWidth(ELLIPSIS)
        minimumStringWidth = ellipsisWidth + 2 * LEFT_MARGIN_PX
    }

    override fun paintText(
        component: FlameGraphPanel<FlameGraphViewNode>,
        g: Graphics2D,
        bounds: FlameGraphNode<FlameGraphViewNode>,
        realShape: RectangularShape
    ) {
        val width = component.calculateWidth(bounds)
        val height = component.calculateHeight(bounds)
        // Nodes narrower than the margins plus ellipsis get no text at all.
        if (width < minimumStringWidth) {
            return
        }
        val textXIndent = 0
        val foregroundType = foregroundType(component, bounds)
        // Uses <=, the same boundary as the two PALE branches in getBackgroundColor.
        val styleForeground = if (fractionOfAllCalls(bounds.content) <= filterValue)
            FlameChartColors.PALE.color(foregroundType)
        else
            getColor { flameChartColorScheme -> flameChartColorScheme.color(foregroundType) }
                .orDefault { FlameChartColors.PARENT.color(foregroundType) }
        // Color(int) drops alpha, so the text is always drawn opaque.
        g.color = Color(styleForeground.rgb)
        val xIndent = textXIndent + JBUI.scale(LEFT_MARGIN_PX)
        if (component.searchResultNode == bounds)
            // The bold font is set on g itself, not on a copy.
            g.font = g.font.deriveFont(Font.BOLD)
        // Baseline: half the node height plus 2/5 of the ascent in integer math; a height of 20
        // and an ascent of 10 give 14.
        val yIndent = height / 2 + g.fontMetrics.ascent * 2 / 5
        // fillTextInsideNode reads only the width, which is the node width minus the indent.
        val paintingRectangle = Rectangle(
            xIndent,
            yIndent,
            width - xIndent,
            component.height
        )
        if (paintingRectangle.width > minimumStringWidth) {
            g.drawString(fillTextInsideNode(bounds.content, paintingRectangle, g.fontMetrics), xIndent, yIndent)
        }
    }

    private fun getColor(getColorFunction: (FlameChartColorScheme) -> Color?): Color? {
        // Always asks the JAVA scheme and returns whatever the function returns, including null.
        return getColorFunction(FlameChartColors.JAVA)
    }

    private fun Color?.orDefault(function: () -> Color): Color {
        // The default is built only when the receiver is null.
        return if (this != null) this else function()
    }

    override fun getBackgroundColor(
        component: FlameGraphPanel<FlameGraphViewNode>,
        bounds: FlameGraphNode<FlameGraphViewNode>
    ): Color {
        val type = backgroundType(component, bounds)

        // Branch order matters: the filter check wins over SYSTEM, SYSTEM nodes get PARENT, and
        // only the remaining nodes use the JAVA scheme.
        return when {
            fractionOfAllCalls(bounds.content) < filterValue -> FlameChartColors.PALE.color(type)
            fractionOfAllCalls(bounds.content) == filterValue -> FlameChartColors.PALE.color(type)
            isSystem(bounds.content) -> FlameChartColors.PARENT.color(type)
            else -> getColor { flameChartColorScheme -> flameChartColorScheme.color(type) }
                .orDefault { FlameChartColors.PARENT.color(type) }
        }
    }
    override fun getTooltipText(model: FlameGraphModel<FlameGraphViewNode>, node: FlameGraphViewNode): String? {
        val nodeMetadata = tree.metadata[node.offset]
        val displayableText = getDisplayableText(model, node)
        val tableHash = 1019850001

        return StringBuilder().apply {
            // Pieces are appended in a fixed order with one shared tableHash; only the displayable
            // text is XML-escaped, while payload and counts go in raw.
            append(BootstrapHost.decodeString(-1019852584, -1019857794, tableHash))
            append(BootstrapHost.decodeString(-1019852581, -1019853889, tableHash))
            append(XmlStringUtil.escapeString(displayableText))
            append(BootstrapHost.decodeString(-1019852582, 1019868838, tableHash))
            append(BootstrapHost.decodeString(-1019852603, -1019867933, tableHash)).append(nodeMetadata.payload)
            append(BootstrapHost.decodeString(-1019852604, 1019846846, tableHash))
            // The format receives two percentages: parent share and total share, so 0.25 becomes
            // 25.0.
            append(String.format(BootstrapHost.decodeString(-1019852601, 1019858007, tableHash), fractionOfParentCall(node) * 100, fractionOfAllCalls(node) * 100))
            // The counts and their trailing piece appear only when counts is non-null.
            nodeMetadata.counts?.let {
                append(nodeMetadata.counts).append(BootstrapHost.decodeString(-1019852607, 1019869207, tableHash))
            }
            append(BootstrapHost.decodeString(-1019852608, -1019856605, tableHash))
        }.toString()
    }
    override fun getBorderColor(
        component: FlameGraphPanel<FlameGraphViewNode>,
        bounds: FlameGraphNode<FlameGraphViewNode>
    ): Color? {
        // Only the search-result node gets a custom border, and a fully transparent scheme color
        // means no border; every other node uses the superclass border.
        return if (component.searchResultNode == bounds) {
            getColor { it.color(ColorType.SEARCH_FOCUSED_BORDER) }?.let {
                if (it != TRANSPARENT) it else null
            }
        } else super.getBorderColor(component, bounds)
    }

    private fun foregroundType(
        component: FlameGraphPanel<FlameGraphViewNode>,
        bounds: FlameGraphNode<FlameGraphViewNode>
    ): ColorType {
        // highlightedNode is compared by equality with bounds; the shadow state comes from
        // isShadowed.
        return ColorType.findForegroundType(
            component.highlightedNode == bounds,
            isShadowed(component, bounds)
        )
    }

    private fun backgroundType(
        component: FlameGraphPanel<FlameGraphViewNode>,
        bounds: FlameGraphNode<FlameGraphViewNode>
    ): ColorType {
        val searchActive = component.isSearchActive
        return ColorType.findBackgroundType(
            searchActive,
            searchActive && component.isMatchingSearch(bounds),
            component.highlightedNode == bounds,
            isShadowed(component, bounds)
        )
    }

    private fun isShadowed(
        component: FlameGraphPanel<FlameGraphViewNode>,
        bounds: FlameGraphNode<FlameGraphViewNode>
    ): Boolean {
        // With no selection, nothing is shadowed.
        val selectedNode = component.selectedNode ?: return false
        val inRange = bounds.depth >= selectedNode.depth
        val belongsToSelected = bounds.start >= selectedNode.start && bounds.end <= selectedNode.end
        // Shadowed means shallower than the selection or outside its span. With a selection at
        // depth 3 spanning 100..200, a node at depth 4 spanning 120..150 stays lit, while a node
        // at depth 2 is shadowed.
        return !inRange || !belongsToSelected
    }
}
