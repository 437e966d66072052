/*
 * Shows a dotTrace icon in the IDE status bar, optionally cycling through several icons, and opens
 * an action popup on a single left click. The widget ID and the bundle keys for its texts come
 * from decryptString, which decodes entries of a table that loadEncryptedStrings builds once and
 * then caches each result per slot. setIcons starts or stops a scheduled ticker whose
 * animationTick picks the next icon and asks the installed status bar to repaint. install and
 * dispose set and clear that status bar, and dispose also cancels the ticker. The click consumer
 * fetches a data context asynchronously and then builds the popup, whose subtitle depends on the
 * project's auto-profiling setting.
 */
package com.jetbrains.dotTrace.ai.junie.view

import com.intellij.concurrency.JobScheduler
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.defineNestedLifetime
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.wm.StatusBar
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.ui.LayeredIcon
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.Consumer
import com.jetbrains.dotTrace.DotTraceBundle
import com.jetbrains.dotTrace.ai.junie.AutoProfilingSettings
import com.jetbrains.rd.util.threading.coroutines.launch
import com.jetbrains.rider.ui.components.popup.PopupWithCustomHeader
import icons.ReSharperIcons
import java.awt.Point
import java.awt.event.MouseEvent
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import javax.swing.Icon
import javax.swing.JComponent
import kotlinx.coroutines.Dispatchers

/**
 * The widget is also its own icon presentation, so getPresentation returns this and the status bar
 * reads getIcon and getTooltipText straight from the fields below.
 */
class DotTraceStatusWidget(private val project: Project) : StatusBarWidget, StatusBarWidget.IconPresentation {

    companion object {
        // Strings are kept in an encoded table and decoded on first use
        private val encryptedStrings: Array<String?> = loadEncryptedStrings()
        /**
         * Holds one slot per encoded entry, the same size as the table from loadEncryptedStrings;
         * a slot stays null until decryptString first asks for it.
         */
        private val decryptedStrings: Array<String?> = arrayOfNulls(11)

        @JvmField
        val ID: String = decryptString(-1626629992, 1626617054, 104554015502646L.toInt())

        /**
         * This flag lives in the companion, so it is shared by every widget instance in the JVM
         * rather than kept per project; isActive reports its negation.
         */
        private var suppressed: Boolean = false

        @JvmStatic
        fun setSuppressed(value: Boolean) {
            suppressed = value
        }

        @JvmStatic
        fun isSuppressed(): Boolean {
            return suppressed
        }

        @JvmStatic
        fun isActive(): Boolean = !isSuppressed()

        /**
         * Fills the table chunk by chunk, in two passes over two data sources that each have their
         * own key and first chunk length, and returns the filled array after the second pass ends.
         */
        private fun loadEncryptedStrings(): Array<String?> {
            val strings = arrayOfNulls<String>(11)
            var count = 0
            var data = ""
            var chunkLength = 7
            var key = 84
            var index = -1
            var secondPass = false
            while (true) {
                index++
                val chars = data.substring(index, index + chunkLength).toCharArray()
                var j = 0
                do {
                    // The mask cycles through seven values by the character's position within the
                    // chunk, so equal input characters at different positions decode differently.
                    val mask = when (j % 7) {
                        0 -> 76
                        1 -> 51
                        2 -> 57
                        3 -> 83
                        4 -> 79
                        5 -> 109
                        else -> 100
                    }
                    // Each character is XORed with the pass key combined with the position mask;
                    // the same operation reverses itself, so encoding and decoding are symmetric.
                    chars[j] = (chars[j].code xor (key xor mask)).toChar()
                    j++
                } while (j < chars.size)
                // Entries are stored in the order their chunks appear, first-pass chunks before
                // second-pass chunks, and that order is what the slot numbers in decryptString
                // refer to.
                strings[count++] = String(chars).intern()
                index += chunkLength
                // After skipping the current chunk, index sits on the next chunk's length prefix,
                // which the branch below reads as the next chunk length.
                if (index < data.length) {
                    // Each following chunk is prefixed with its length
                    chunkLength = data[index].code
                } else if (!secondPass) {
                    // Switches to the second source: it resets the position, loads that pass's key
                    // and first length, and marks the pass so the next exhaustion returns.
                    data = ""
                    chunkLength = 31
                    index = -1
                    key = 116
                    secondPass = true
                } else {
                    return strings
                }
            }
        }

        private fun decryptString(selector: Int, seed: Int, key: Int): String {
            // The slot comes from XORing the selector with the caller's key and a fixed constant,
            // keeping the low 16 bits; callers pass argument triples chosen so the slot lands
            // inside the 11-entry table.
            val slot = (selector xor key xor 0xffffa9a4.toInt()) and 0xffff
            // Only the first request for a slot does the decoding work; later calls return the
            // cached, interned string.
            if (decryptedStrings[slot] == null) {
                val chars = encryptedStrings[slot]!!.toCharArray()
                // The starting offset comes from a fixed 256-entry lookup on the low byte of the
                // entry's first character, so each entry picks its own offset.
                val offset = when (chars[0].code and 0xff) {
                    0 -> 133
                    1 -> 179
                    2 -> 177
                    3 -> 249
                    4 -> 224
                    5 -> 58
                    6 -> 149
                    7 -> 115
                    8 -> 92
                    9 -> 190
                    10 -> 50
                    11 -> 103
                    12 -> 67
                    13 -> 254
                    14 -> 47
                    15 -> 221
                    16 -> 38
                    17 -> 200
                    18 -> 238
                    19 -> 2
                    20 -> 68
                    21 -> 14
                    22 -> 226
                    23 -> 175
                    24 -> 150
                    25 -> 73
                    26 -> 154
                    27 -> 56
                    28 -> 174
                    29 -> 85
                    30 -> 248
                    31 -> 102
                    32 -> 100
                    33 -> 218
                    34 -> 107
                    35 -> 255
                    36 -> 12
                    37 -> 76
                    38 -> 59
                    39 -> 71
                    40 -> 63
                    41 -> 16
                    42 -> 89
                    43 -> 146
                    44 -> 75
                    45 -> 143
                    46 -> 112
                    47 -> 219
                    48 -> 108
                    49 -> 53
                    50 -> 148
                    51 -> 51
                    52 -> 30
                    53 -> 23
                    54 -> 159
                    55 -> 209
                    56 -> 39
                    57 -> 134
                    58 -> 70
                    59 -> 65
                    60 -> 130
                    61 -> 164
                    62 -> 220
                    63 -> 104
                    64 -> 216
                    65 -> 206
                    66 -> 205
                    67 -> 158
                    68 -> 60
                    69 -> 113
                    70 -> 182
                    71 -> 147
                    72 -> 0
                    73 -> 166
                    74 -> 172
                    75 -> 187
                    76 -> 210
                    77 -> 109
                    78 -> 28
                    79 -> 3
                    80 -> 83
                    81 -> 6
                    82 -> 241
                    83 -> 202
                    84 -> 18
                    85 -> 15
                    86 -> 252
                    87 -> 78
                    88 -> 155
                    89 -> 40
                    90 -> 191
                    91 -> 135
                    92 -> 55
                    93 -> 156
                    94 -> 119
                    95 -> 212
                    96 -> 214
                    97 -> 184
                    98 -> 215
                    99 -> 105
                    100 -> 87
                    101 -> 126
                    102 -> 69
                    103 -> 229
                    104 -> 61
                    105 -> 243
                    106 -> 176
                    107 -> 128
                    108 -> 198
                    109 -> 33
                    110 -> 167
                    111 -> 1
                    112 -> 91
                    113 -> 129
                    114 -> 246
                    115 -> 46
                    116 -> 96
                    117 -> 160
                    118 -> 35
                    119 -> 145
                    120 -> 98
                    121 -> 197
                    122 -> 94
                    123 -> 62
                    124 -> 116
                    125 -> 64
                    126 -> 66
                    127 -> 193
                    128 -> 19
                    129 -> 57
                    130 -> 227
                    131 -> 20
                    132 -> 234
                    133 -> 32
                    134 -> 152
                    135 -> 162
                    136 -> 170
                    137 -> 111
                    138 -> 180
                    139 -> 81
                    140 -> 99
                    141 -> 171
                    142 -> 136
                    143 -> 138
                    144 -> 163
                    145 -> 217
                    146 -> 195
                    147 -> 123
                    148 -> 232
                    149 -> 24
                    150 -> 239
                    151 -> 253
                    152 -> 79
                    153 -> 95
                    154 -> 31
                    155 -> 139
                    156 -> 192
                    157 -> 49
                    158 -> 250
                    159 -> 208
                    160 -> 199
                    161 -> 27
                    162 -> 8
                    163 -> 225
                    164 -> 45
                    165 -> 88
                    166 -> 42
                    167 -> 117
                    168 -> 101
                    169 -> 153
                    170 -> 26
                    171 -> 244
                    172 -> 161
                    173 -> 231
                    174 -> 110
                    175 -> 74
                    176 -> 141
                    177 -> 178
                    178 -> 48
                    179 -> 188
                    180 -> 181
                    181 -> 21
                    182 -> 201
                    183 -> 127
                    184 -> 120
                    185 -> 173
                    186 -> 82
                    187 -> 242
                    188 -> 157
                    189 -> 106
                    190 -> 5
                    191 -> 235
                    192 -> 41
                    193 -> 29
                    194 -> 233
                    195 -> 34
                    196 -> 97
                    197 -> 169
                    198 -> 151
                    199 -> 90
                    200 -> 137
                    201 -> 183
                    202 -> 185
                    203 -> 122
                    204 -> 54
                    205 -> 125
                    206 -> 236
                    207 -> 44
                    208 -> 124
                    209 -> 52
                    210 -> 22
                    211 -> 43
                    212 -> 196
                    213 -> 72
                    214 -> 237
                    215 -> 7
                    216 -> 140
                    217 -> 186
                    218 -> 228
                    219 -> 144
                    220 -> 203
                    221 -> 194
                    222 -> 204
                    223 -> 4
                    224 -> 222
                    225 -> 118
                    226 -> 9
                    227 -> 13
                    228 -> 251
                    229 -> 121
                    230 -> 245
                    231 -> 247
                    232 -> 10
                    233 -> 223
                    234 -> 142
                    235 -> 36
                    236 -> 131
                    237 -> 230
                    238 -> 132
                    239 -> 77
                    240 -> 240
                    241 -> 80
                    242 -> 168
                    243 -> 165
                    244 -> 17
                    245 -> 25
                    246 -> 86
                    247 -> 114
                    248 -> 211
                    249 -> 189
                    250 -> 84
                    251 -> 11
                    252 -> 213
                    253 -> 207
                    254 -> 93
                    else -> 37
                }
                // The seed and key are mixed once; its low byte and second byte seed two separate
                // running keys for even and odd positions.
                val mixed = seed xor key
                var low = (mixed and 0xff) - offset
                // Subtraction can go negative, so 256 is added to keep the byte in 0..255; for
                // example, a low byte of 50 with offset 200 gives -150 and then 106.
                if (low < 0) {
                    low += 256
                }
                var high = ((mixed and 0xffff) ushr 8) - offset
                if (high < 0) {
                    high += 256
                }
                // Even positions use the low key and odd positions use the high key, so the two
                // halves of the string are decoded by independent chains.
                for (j in chars.indices) {
                    val c = chars[j]
                    if (j % 2 == 0) {
                        chars[j] = (c.code xor low).toChar()
                        // The 8-bit key is rotated right by 3 and then XORed with the character
                        // just decoded; for example, a key of 0x01 rotates to 0x20. Each decoded
                        // character therefore changes the key for the next character of the same
                        // parity.
                        low = (((low ushr 3) or (low shl 5)) xor chars[j].code) and 0xff
                    } else {
                        chars[j] = (c.code xor high).toChar()
                        high = (((high ushr 3) or (high shl 5)) xor chars[j].code) and 0xff
                    }
                }
                decryptedStrings[slot] = String(chars).intern()
            }
            return decryptedStrings[slot]!!
        }
    }

    /**
     * Volatile because setIcons writes this list while animationTick reads it on the scheduler
     * thread.
     */
    @Volatile private var myIcons: List<Icon> = listOf(
        LayeredIcon(ReSharperIcons.DpaCore.DpaOff)
    )
    /**
     * The icon currently shown; only animationTick changes it after construction.
     */
    private var myCurrentIcon: Icon = myIcons[0]
    /**
     * Only ever incremented; the icon index is its remainder by the list size.
     */
    private var myAnimationCounter: Int = 0
    /**
     * The default tooltip is resolved from the bundle once at construction, and setTooltip
     * replaces it.
     */
    private var myTooltip: String = DotTraceBundle.message(
        decryptString(-1679662050 - 8172, 1679662050 + 8030, 19573845650836L.toInt())
    )

    /**
     * Set by install and cleared by dispose; while it is null, ticks still advance the icon but
     * trigger no repaint.
     */
    private var myStatusBar: StatusBar? = null

    init {
        defineNestedLifetime()
        project.lifetime.launch(Dispatchers.EDT) {
        }
    }

    override fun ID(): String {
        return decryptString(536076300 + 4333, -536076300 - -8643, 119837641431390L.toInt())
    }

    /**
     * Callers switch between a single static icon and an animation by the size of the list they
     * pass.
     */
    fun setIcons(icons: List<Icon>) {
        myIcons = icons
        if (myIcons.size > 1 && myAnimationJob == null) {
            // Starts with no initial delay, then ticks every 250 ms; the null check keeps a second
            // call with several icons from starting a second ticker.
            myAnimationJob = JobScheduler.getScheduler().scheduleWithFixedDelay({
                                                                                    animationTick()
                                                                                }, 0L, 250L, TimeUnit.MILLISECONDS)
            return
        }
        // A running ticker reads myIcons anew on each tick, so a new multi-icon list is picked up
        // without restarting it.
        if (myIcons.size != 1) {
            return
        }
        // With exactly one icon, any ticker is stopped and one direct tick shows that icon at once
        // instead of waiting for the next tick.
        myAnimationJob?.cancel(false)
        myAnimationJob = null
        animationTick()
    }

    private var myAnimationJob: ScheduledFuture<*>? = null

    private fun animationTick() {
        myAnimationCounter++
        val icons = myIcons
        // With three icons, the counter values 1, 2, 3 and 4 pick indices 1, 2, 0 and 1, so the
        // cycle wraps back to the first icon.
        myCurrentIcon = icons[myAnimationCounter % icons.size]

        val statusBar = myStatusBar ?: return
        // Asks the status bar to refresh this widget by ID, which makes it call getIcon and read
        // the new current icon.
        statusBar.updateWidget(ID())
    }

    fun setTooltip(text: String) {
        myTooltip = text
    }

    override fun getPresentation(): StatusBarWidget.WidgetPresentation {
        return this
    }

    override fun install(statusBar: StatusBar) {
        // Stores the bar so animationTick can request repaints; until this runs, ticks change the
        // icon without showing it.
        myStatusBar = statusBar
    }

    override fun dispose() {
        // Clearing the bar first means a tick that is still running stops short of requesting a
        // repaint; cancel(false) lets such a tick finish rather than interrupting it.
        myStatusBar = null
        myAnimationJob?.cancel(false)
        myAnimationJob = null
    }

    override fun getTooltipText(): String {
        return myTooltip
    }

    override fun getClickConsumer(): Consumer<MouseEvent> {
        return Consumer { mouseEvent ->
            // Only a single left click opens the popup
            if (mouseEvent.button == MouseEvent.BUTTON1 && mouseEvent.clickCount == 1) {
                // The data context is obtained asynchronously, so the popup is only built once the
                // promise succeeds.
                DataManager.getInstance().dataContextFromFocusAsync.onSuccess { context: DataContext? ->
                    this.showPopup(mouseEvent, context)
                }
            }
        }
    }

    override fun getIcon(): Icon {
        return myCurrentIcon
    }

    /**
     * The context may be null in the signature, but the popup constructor below requires a
     * non-null value.
     */
    private fun showPopup(mouseEvent: MouseEvent, context: DataContext?) {
        val key = 59577100500331L.toInt()
        // The subtitle uses one of two bundle keys, picked by whether auto-profiling is enabled in
        // this project's settings at the moment of the click.
        val subtitle = if (AutoProfilingSettings.getInstance(project).state.enabled) {
            DotTraceBundle.message(decryptString(-1609146390 - -29918, -1609146390 - -21133, key))
        } else {
            DotTraceBundle.message(decryptString(-1609146390 - -29917, -1609146390 - -27387, key))
        }
        // The title key is decoded with the same key value as both subtitle keys; only the
        // selector and seed differ between them.
        val header: JComponent = PopupWithCustomHeader.getHeader(
            DotTraceBundle.message(decryptString(-1609146390 - -29916, 1609146390 - 9105, key)),
            subtitle
        )
        // A new action group is created for each click, so the popup's actions are built afresh
        // every time it opens.
        val group: ActionGroup = DotTraceStatusBarActionGroup()

        // The popup is built before it is shown because its preferred height is needed for
        // placement: with a 200-pixel popup, the point is 200 pixels above the clicked component's
        // top-left corner, so the popup's bottom edge meets the component's top.
        val popup = PopupWithCustomHeader(group, context!!, header, {}, 10, true, false) { false }

        // Show the popup right above the widget
        popup.show(RelativePoint(mouseEvent.component, Point(0, -popup.content.preferredSize.height)))
    }
}
