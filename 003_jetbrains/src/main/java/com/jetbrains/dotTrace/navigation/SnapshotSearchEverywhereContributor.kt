/*
 * Adds snapshot navigation to the IDE's Search Everywhere popup. The nested factory builds one
 * contributor per project. The popup then calls fetchElements under its progress indicator, draws
 * rows with getElementsRenderer and passes the chosen row to processSelectedItem. Searching goes
 * to a backend goto session bound to this contributor, and the everywhere flag, set by the one
 * checkbox action from getActions, widens each query. Labels are message-bundle lookups whose keys
 * come from a string table that the companion object fills once at class load and decodes lazily
 * into a cache.
 */
package com.jetbrains.dotTrace.navigation

import com.intellij.ide.actions.searcheverywhere.CheckBoxSearchEverywhereToggleAction
import com.intellij.ide.actions.searcheverywhere.SearchEverywhereContributor
import com.intellij.ide.actions.searcheverywhere.SearchEverywhereContributorFactory
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.NlsContexts
import com.intellij.util.Processor
import com.jetbrains.dotTrace.DotTraceBundle
import com.jetbrains.dotTrace.RiderDotTraceToolWindowFactory
import com.jetbrains.dotTrace.anySnapshotActivated
import com.jetbrains.rd.ide.model.GotoKind
import com.jetbrains.rd.ide.model.GotoKindEnumKey
import com.jetbrains.rdclient.gotoType.ProtocolNavigationItem
import com.jetbrains.rider.globalNavigation.RdDotnetGotoService
import com.jetbrains.rider.globalNavigation.RiderSearchEverywhereClassifier
import com.jetbrains.rider.model.dotTraceHost
import com.jetbrains.rider.projectView.solution
import javax.swing.ListCellRenderer

class SnapshotSearchEverywhereContributor(private val project: Project) : SearchEverywhereContributor<Any> {
    companion object {
        /**
         * Filled only by unpackStrings at class initialization, one slot per packed chunk; a chunk
         * count above 14 would throw ArrayIndexOutOfBoundsException during class loading.
         */
        private val encryptedStrings: Array<String?> = arrayOfNulls(14)
        /**
         * Cache parallel to encryptedStrings: a slot stays null until decryptString first decodes
         * that index, after which the same interned String is returned.
         */
        private val decryptedStrings: Array<String?> = arrayOfNulls(14)

        /**
         * Runs before any instance method can call decryptString, so the table is complete before
         * the first label is requested.
         */
        init {
            // Two packed blocks; each chunk after the first is prefixed with its length
            val count = unpackStrings("", 7, 10, 0)
            // The second block starts at the index returned by the first call, so its chunks
            // follow the first block's entries without overwriting them.
            unpackStrings("", 53, 23, count)
        }

        private val logger = logger<SnapshotSearchEverywhereContributor>()

        /**
         * Splits packed into chunks, undoes a per-character XOR on each and stores them from index
         * start onward, returning the next free index; key is the block-wide XOR value and
         * firstLength the size of the first chunk.
         */
        private fun unpackStrings(packed: String, firstLength: Int, key: Int, start: Int): Int {
            var index = start
            var length = firstLength
            // Starts at -1 so that the increment at the top of the loop lands on 0 for the first
            // chunk, and on the character just past each length prefix after that.
            var position = -1
            while (true) {
                position++
                val chars = packed.substring(position, position + length).toCharArray()
                for (j in chars.indices) {
                    // Each character is XORed with key combined with a mask that repeats every 7
                    // positions; for j = 0 and key 10 the value is 10 xor 113 = 123.
                    chars[j] = (chars[j].code xor (key xor chunkMask(j))).toChar()
                }
                encryptedStrings[index++] = String(chars).intern()
                // Moves to the character right after the chunk; if that is past the end, the block
                // is done, otherwise it holds the next chunk's length.
                position += length
                if (position >= packed.length) {
                    return index
                }
                // The length is the raw char code, so one chunk can be at most 65535 characters
                // long.
                length = packed[position].code
            }
        }

        /**
         * Mask is chosen by position modulo 7, so positions 1 and 8 both use 41.
         */
        private fun chunkMask(position: Int): Int = when (position % 7) {
            0 -> 113
            1 -> 41
            2 -> 97
            3 -> 25
            4 -> 52
            5 -> 92
            else -> 103
        }

        // Decodes an entry of the packed string table; results are cached
        private fun decryptString(selector: Int, seed: Int, salt: Int): String {
            // Only results in 0..13 address the table; any other value throws from the array
            // access.
            val index = (selector xor salt xor 0x2cd7) and 0xffff
            decryptedStrings[index]?.let { return it }
            // Throws NullPointerException if the slot was never filled by unpackStrings.
            val chars = encryptedStrings[index]!!.toCharArray()
            // The low byte of the first stored character selects the offset that both starting
            // keys are reduced by.
            val offset = keyOffset(chars[0].code and 0xff)
            val mixed = seed xor salt
            // Wraps into 0..255 without a modulo: if the low byte of mixed is 10 and the offset is
            // 24, 10 - 24 = -14 becomes 242.
            var evenKey = (mixed and 0xff) - offset
            if (evenKey < 0) {
                evenKey += 256
            }
            // The odd-position key comes from bits 8 to 15 of mixed, so even and odd characters
            // start from independent keys.
            var oddKey = ((mixed and 0xffff) ushr 8) - offset
            if (oddKey < 0) {
                oddKey += 256
            }
            for (j in chars.indices) {
                if (j % 2 == 0) {
                    chars[j] = (chars[j].code xor evenKey).toChar()
                    // The next key is the old key rotated right by 3 within 8 bits, XORed with the
                    // character just decoded and masked to a byte; key 8 followed by a decoded
                    // code 0 gives (1 or 256) and 0xff = 1. Each output character therefore
                    // depends on all earlier ones at the same parity.
                    evenKey = ((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code and 0xff
                } else {
                    chars[j] = (chars[j].code xor oddKey).toChar()
                    oddKey = ((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code and 0xff
                }
            }
            val result = String(chars).intern()
            // Unsynchronized cache write; concurrent callers may decode the same entry twice, but
            // both produce the same interned value.
            decryptedStrings[index] = result
            return result
        }

        /**
         * Maps a first-character byte to a subtraction offset; codes 0 to 254 are listed, and the
         * else branch can only be reached by 255 because the caller masks with 0xff.
         */
        private fun keyOffset(first: Int): Int = when (first) {
            0 -> 24
            1 -> 197
            2 -> 243
            3 -> 191
            4 -> 68
            5 -> 42
            6 -> 96
            7 -> 255
            8 -> 194
            9 -> 164
            10 -> 98
            11 -> 168
            12 -> 3
            13 -> 86
            14 -> 225
            15 -> 67
            16 -> 222
            17 -> 52
            18 -> 71
            19 -> 95
            20 -> 4
            21 -> 107
            22 -> 156
            23 -> 186
            24 -> 136
            25 -> 2
            26 -> 231
            27 -> 174
            28 -> 51
            29 -> 246
            30 -> 232
            31 -> 144
            32 -> 189
            33 -> 217
            34 -> 175
            35 -> 45
            36 -> 208
            37 -> 58
            38 -> 28
            39 -> 116
            40 -> 158
            41 -> 81
            42 -> 204
            43 -> 118
            44 -> 69
            45 -> 252
            46 -> 13
            47 -> 75
            48 -> 9
            49 -> 70
            50 -> 127
            51 -> 210
            52 -> 240
            53 -> 18
            54 -> 238
            55 -> 129
            56 -> 171
            57 -> 131
            58 -> 61
            59 -> 245
            60 -> 213
            61 -> 39
            62 -> 180
            63 -> 128
            64 -> 60
            65 -> 108
            66 -> 112
            67 -> 201
            68 -> 134
            69 -> 248
            70 -> 126
            71 -> 90
            72 -> 83
            73 -> 161
            74 -> 33
            75 -> 79
            76 -> 11
            77 -> 82
            78 -> 114
            79 -> 91
            80 -> 125
            81 -> 223
            82 -> 200
            83 -> 63
            84 -> 59
            85 -> 48
            86 -> 206
            87 -> 105
            88 -> 7
            89 -> 179
            90 -> 251
            91 -> 230
            92 -> 76
            93 -> 166
            94 -> 117
            95 -> 150
            96 -> 66
            97 -> 137
            98 -> 106
            99 -> 25
            100 -> 15
            101 -> 254
            102 -> 162
            103 -> 198
            104 -> 146
            105 -> 152
            106 -> 157
            107 -> 139
            108 -> 218
            109 -> 0
            110 -> 120
            111 -> 149
            112 -> 14
            113 -> 100
            114 -> 41
            115 -> 1
            116 -> 173
            117 -> 5
            118 -> 142
            119 -> 227
            120 -> 160
            121 -> 29
            122 -> 159
            123 -> 49
            124 -> 97
            125 -> 209
            126 -> 133
            127 -> 195
            128 -> 93
            129 -> 192
            130 -> 244
            131 -> 37
            132 -> 211
            133 -> 182
            134 -> 99
            135 -> 253
            136 -> 124
            137 -> 151
            138 -> 247
            139 -> 65
            140 -> 138
            141 -> 16
            142 -> 57
            143 -> 122
            144 -> 202
            145 -> 10
            146 -> 115
            147 -> 153
            148 -> 109
            149 -> 50
            150 -> 242
            151 -> 46
            152 -> 87
            153 -> 35
            154 -> 47
            155 -> 214
            156 -> 78
            157 -> 143
            158 -> 148
            159 -> 226
            160 -> 43
            161 -> 104
            162 -> 32
            163 -> 170
            164 -> 84
            165 -> 234
            166 -> 193
            167 -> 237
            168 -> 30
            169 -> 113
            170 -> 101
            171 -> 135
            172 -> 111
            173 -> 73
            174 -> 229
            175 -> 64
            176 -> 187
            177 -> 177
            178 -> 236
            179 -> 163
            180 -> 155
            181 -> 199
            182 -> 54
            183 -> 188
            184 -> 72
            185 -> 62
            186 -> 34
            187 -> 196
            188 -> 190
            189 -> 40
            190 -> 27
            191 -> 216
            192 -> 94
            193 -> 147
            194 -> 185
            195 -> 56
            196 -> 233
            197 -> 77
            198 -> 36
            199 -> 20
            200 -> 228
            201 -> 85
            202 -> 205
            203 -> 203
            204 -> 17
            205 -> 219
            206 -> 53
            207 -> 176
            208 -> 22
            209 -> 19
            210 -> 130
            211 -> 80
            212 -> 207
            213 -> 183
            214 -> 74
            215 -> 8
            216 -> 141
            217 -> 212
            218 -> 31
            219 -> 224
            220 -> 249
            221 -> 26
            222 -> 12
            223 -> 184
            224 -> 21
            225 -> 167
            226 -> 221
            227 -> 38
            228 -> 140
            229 -> 172
            230 -> 44
            231 -> 235
            232 -> 220
            233 -> 103
            234 -> 102
            235 -> 239
            236 -> 121
            237 -> 123
            238 -> 181
            239 -> 165
            240 -> 169
            241 -> 119
            242 -> 110
            243 -> 6
            244 -> 88
            245 -> 92
            246 -> 241
            247 -> 178
            248 -> 145
            249 -> 215
            250 -> 89
            251 -> 55
            252 -> 154
            253 -> 132
            254 -> 250
            else -> 23
        }
    }

    /**
     * Shared between the checkbox action and fetchElements: the action writes it and the next
     * search reads it, so the flag lives per contributor instance.
     */
    private var everywhere = false

    /**
     * Runs on the popup's background thread; runProcess puts progressIndicator in effect for the
     * blocking backend request so that cancelling the popup reaches it.
     */
    override fun fetchElements(pattern: String, progressIndicator: ProgressIndicator, consumer: Processor<in Any>) {
        ProgressManager.getInstance().runProcess({
            val gotoService = RdDotnetGotoService.getInstance(project)
            // The session is keyed by this contributor and the snapshot goto kind, so repeated
            // searches from the same popup reuse one binding.
            val gotoSession = gotoService.getOrBindGotoSession(this, GotoKindEnumKey(GotoKind.Snapshot))
            // Blocks until the backend returns matching names for pattern, also caching the goto
            // results that the loop below reads.
            val itemsNames = gotoSession.requestNamesBlockingAndCacheGotoResults(pattern, everywhere)
            for (itemsName in itemsNames) {
                // Each name's bound items are pushed to the popup through consumer, while the
                // session's navigation-item cache lock is held.
                gotoSession.processBoundItemsWithNavItemsCacheLock(project, itemsName, consumer::process)
            }
        }, progressIndicator)
    }

    /**
     * Derived from the class, so every instance reports the same provider id.
     */
    override fun getSearchProviderId() =
        SnapshotSearchEverywhereContributor::class.java.simpleName

    /**
     * Resolved through the message bundle, so the tab title follows the IDE locale.
     */
    override fun getGroupName() =
        DotTraceBundle.message(decryptString(1049084280 - (-19480).toChar().code, -1049084280 - -29510, 41919929852226L.toInt()))

    override fun getFullGroupName() =
        DotTraceBundle.message(decryptString(632543820 - 16696, -632543820 - 4649, 123961978631621L.toInt()))

    @NlsContexts.Checkbox
    fun includeNonUserMethods(): String =
        DotTraceBundle.message(decryptString(539877330 + (-12779).toChar().code, -540008400 - -(-2169).toChar().code, 106060462326071L.toInt()))

    /**
     * Fixed weight the popup uses to order this contributor among the others.
     */
    override fun getSortWeight() =
        475

    /**
     * Keeps these results out of the Find tool window.
     */
    override fun showInFindResults() =
        false

    /**
     * Evaluated on every call, so the tab appears or disappears as the host model reports whether
     * any snapshot is activated.
     */
    override fun isShownInSeparateTab() =
        project.solution.dotTraceHost.anySnapshotActivated

    /**
     * Under the contributor contract the return value tells the popup whether to close: false for
     * rows that cannot be handled here, true once navigation has been scheduled.
     */
    override fun processSelectedItem(selected: Any, modifiers: Int, searchText: String): Boolean {
        if (selected !is ProtocolNavigationItem) {
            // Logs the runtime class of the unexpected row to help trace which contributor
            // produced it.
            logger.error { decryptString(-1473620010 - -6163, -1473620010 - 6904, 84540662629170L.toInt()) + selected::class.simpleName + "" }
            return false
        }

        // The block runs after the tool window has been shown; a row without a key does nothing
        // more but still returns true.
        RiderDotTraceToolWindowFactory.show(project) {
            val key = selected.key ?: return@show
            val disposable = Disposer.newDisposable()
            // Extends the session's lifetime to the disposable before the deferred call is queued,
            // so the session is still bound when itemExecuted is sent.
            RdDotnetGotoService.getInstance(project).tryProlongSessionByKeyIfCurrentlyBound(disposable, key)
            // Deferred to a later event-dispatch cycle, after the tool window request. Disposing
            // only after sync releases the prolonged session once the backend has been told which
            // item ran.
            ApplicationManager.getApplication().invokeLater {
                selected.searchPopup.itemExecuted.sync(selected.searchItemData)
                Disposer.dispose(disposable)
            }
        }

        return true
    }

    /**
     * One classifier renderer is created per call and shared across all cells of the list.
     */
    override fun getElementsRenderer(): ListCellRenderer<in Any> {
        val riderRenderer = RiderSearchEverywhereClassifier()
        return ListCellRenderer { list, value, index, isSelected, cellHasFocus ->
            val navItem = value as? ProtocolNavigationItem
            // Rows other than navigation items are rejected by throwing, and list!! throws if
            // Swing passes a null list.
            if (navItem == null) throw IllegalArgumentException()
            riderRenderer.getListCellRendererComponent(list!!, navItem, index, isSelected, cellHasFocus)
        }
    }

    override fun getActions(onChanged: Runnable): List<AnAction> {
        // The checkbox label comes from includeNonUserMethods, which is a bundle message like the
        // group names.
        val everywhereCheckbox = object : CheckBoxSearchEverywhereToggleAction(includeNonUserMethods()) {
            public override fun isEverywhere() =
                everywhere

            public override fun setEverywhere(state: Boolean) {
                // The flag is stored before onChanged runs, so the search that onChanged triggers
                // already sees the new value.
                everywhere = state
                onChanged.run()
            }
        }

        return listOf(everywhereCheckbox)
    }

    /**
     * Creates a contributor for the project of the event that opened the popup.
     */
    class Factory : SearchEverywhereContributorFactory<Any> {
        override fun createContributor(initEvent: AnActionEvent): SearchEverywhereContributor<Any> {
            // Throws NullPointerException when the opening event carries no project.
            return SnapshotSearchEverywhereContributor(initEvent.project!!)
        }
    }
}
