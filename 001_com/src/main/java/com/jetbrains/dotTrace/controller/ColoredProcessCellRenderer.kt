/*
 * Draws each row of a Swing list of processes: a ProcessModel at index 0 shows only its bold name,
 * a later ProcessModel shows a status icon with name and pid, and any other value is drawn as a
 * String with a static node icon. Before choosing a path, the renderer reads an int from a lazily
 * linked call site, and a zero result sends the value down the plain-text path. Extra text comes
 * from decodeString, which unmasks entries of a table that the companion init builds once, then
 * caches them. Call sites and the shared bootstrap handle live in BootstrapLinkage.cells, where
 * the first stored result for a slot wins, and a stored LinkageError is thrown again on every
 * later read.
 */
package com.jetbrains.dotTrace.controller

import com.intellij.icons.AllIcons
import com.intellij.openapi.util.text.HtmlChunk
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.SimpleTextAttributes
import com.intellij.util.ui.UIUtil
import com.jetbrains.dotTrace.CallSiteLinker
import com.jetbrains.rider.model.RdControllerProcessStatus
import icons.ReSharperIcons
import java.awt.Component
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray
import javax.swing.Icon
import javax.swing.JList
import javax.swing.ListCellRenderer

/**
 * One instance is returned for every cell, so each render call must reset text and tooltip and set
 * colors again before it returns; otherwise a row would show fragments left over from the row
 * drawn before it.
 */
class ColoredProcessCellRenderer : SimpleColoredComponent(), ListCellRenderer<Any> {
    /**
     * The component is opaque, so the list background set at the end of each render is painted.
     * The icon is drawn without its own opaque fill, so the row's selection color shows behind it.
     */
    init {
        isOpaque = true
        setIconOpaque(false)
        setTransparentIconBackground(true)
    }

    /**
     * The animated icons are fields, so every row reuses the same instance instead of making a new
     * animation on each paint.
     */
    private val terminatingIcon: Icon = AnimatedIcon.FS()
    /**
     * 1500 is the fade period given to AnimatedIcon.Fading; the flushing icon below uses the same
     * period.
     */
    private val activeProcessIcon: Icon = AnimatedIcon.Fading(1500, ReSharperIcons.DotProfiler.StartRecording)
    private val inactiveProcessIcon: Icon = ReSharperIcons.DotProfiler.InactiveProcess
    private val flushingIcon: Icon = AnimatedIcon.Fading(1500, AllIcons.Actions.MenuSaveall)
    /**
     * Picks the layout from renderMode, the row index and the process state, appends styled
     * fragments to this component and returns it. The list passes in the selection and focus
     * flags, and they decide only the colors.
     */
    override fun getListCellRendererComponent(list: JList<*>?, value: Any?, index: Int, isSelected: Boolean, hasFocus: Boolean): Component {
        // A zero result from the linked call site renders every value as plain text
        val renderMode = linkInt(-3673222314403789376L, 44280811998598L)
        // Removes the fragments appended for the previous cell; without this the texts of
        // different rows would pile up on the reused component.
        clear()
        // Only erroneous rows set a tooltip, so it is cleared first to keep one row's message from
        // showing on another.
        toolTipText = null

        // Any value that is not a ProcessModel must be a String, because the else branch casts it
        // directly.
        if (renderMode != 0 && value is ProcessModel) {
            // The first row is a header: it shows the name in bold with no pid, status icon or
            // strike-through.
            if (index == 0) {
                append(value.name, SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
            } else {
                // The checks run in priority order, so a process that is profiling but has status
                // IsFlushing shows the flushing icon, not the active one. Only when no special
                // status applies does isProfiling choose between the active and inactive icons.
                if (value.rdStatus === RdControllerProcessStatus.Errorneous) {
                    // The critical flag raises an erroneous process from a warning icon to an
                    // error icon; both cases get the tooltip below.
                    icon = if (value.critical) AllIcons.General.Error else AllIcons.General.Warning
                    // HtmlChunk.text escapes the message, so any markup inside it appears as
                    // literal text in the tooltip and is not read as HTML.
                    toolTipText = HtmlChunk.text(value.message).toString()
                } else if (value.rdStatus === RdControllerProcessStatus.IsFlushing) {
                    icon = flushingIcon
                } else if (value.rdStatus === RdControllerProcessStatus.IsTerminating) {
                    icon = terminatingIcon
                } else if (value.isProfiling) {
                    icon = activeProcessIcon
                } else {
                    icon = inactiveProcessIcon
                }

                // The text is the name, then a separator taken from decodeString, then the pid.
                // The first and third arguments pick the table slot, and the trailing empty
                // literal keeps the whole expression a String.
                val text = value.name + decodeString(-300813352, -300831268, -300823162) + value.pid + ""

                val textAttributes: SimpleTextAttributes

                // A live process gets regular text. A process that is no longer alive is struck
                // through, so it stays visible but reads as ended.
                if (value.isAlive) {
                    textAttributes = SimpleTextAttributes.REGULAR_ATTRIBUTES
                } else {
                    // Passing null as the color gives only the strike-out style, so the text keeps
                    // the foreground color set at the end of this method.
                    textAttributes = SimpleTextAttributes(SimpleTextAttributes.STYLE_STRIKEOUT, null)
                }

                append(text, textAttributes)
            }
        } else {
            // Plain strings, and every value while renderMode is zero, are shown with regular
            // attributes and the static node icon.
            append(value as String, SimpleTextAttributes.REGULAR_ATTRIBUTES)
            icon = AllIcons.Nodes.Static
        }

        // Colors come from UIUtil for the current selection and focus state on every call, because
        // the reused component would otherwise keep the last row's colors.
        background = UIUtil.getListBackground(isSelected, hasFocus)
        foreground = UIUtil.getListForeground(isSelected, hasFocus)

        // The renderer itself is the painted component, which is why all of its state is reset at
        // the top of the method.
        return this
    }
    /**
     * Holds the table of masked strings and the cache of decoded ones; both are shared by all
     * renderer instances and sized for three entries.
     */
    private companion object {
        /**
         * Holds the masked text of each entry, filled by the init block and read by decodeString.
         */
        private val encodedStrings: Array<String?>
        /**
         * Caches decoded entries by index; a slot stays null until decodeString first asks for it.
         */
        private val decodedStrings: Array<String?>

        // Splits the packed table into length-prefixed chunks and unmasks each one
        init {
            // Each chunk found in the packed table fills the next slot, and count tracks how many
            // are stored.
            val strings = arrayOfNulls<String>(3)
            var count = 0
            val packed = ""
            val packedLength = "".length
            // The first chunk's length is given here, so only later chunks carry a length prefix
            // inside the packed text.
            var chunkLength = '\u000f'.code
            var position = -1
            while (true) {
                position++
                val chars = packed.substring(position, position + chunkLength).toCharArray()
                var i = 0
                do {
                    // Each char is XORed with a key that depends on its position within the chunk
                    // and repeats every 7 chars. Because XOR undoes itself, applying the same key
                    // sequence again gives back the masked form.
                    val mask = when (i % 7) {
                        0 -> 125
                        1 -> 30
                        2 -> 89
                        3 -> 125
                        4 -> 4
                        5 -> 104
                        else -> 79
                    }
                    chars[i] = (chars[i].code xor (103 xor mask)).toChar()
                    i++
                } while (i < chars.size)
                // Interning lets later identical strings share this instance.
                strings[count++] = String(chars).intern()
                position += chunkLength
                // When the position has reached the end of the packed text, no length prefix is
                // left, and the loop stops after the last chunk.
                if (position < packedLength) {
                    chunkLength = packed[position].code
                } else {
                    break
                }
            }
            encodedStrings = strings
            // The decode cache has the same size as the table, so every index valid for
            // encodedStrings is valid here.
            decodedStrings = arrayOfNulls<String>(3)
        }
    }
    /**
     * Returns the decoded entry whose index comes from genericKey XOR prefixKey XOR a constant,
     * cut to 16 bits; reference only feeds the keys. The first call for an index decodes the entry
     * and stores it, and later calls return the cached string without decoding again.
     */
    private fun decodeString(genericKey: Int, reference: Int, prefixKey: Int): String {
        val index: Int = ((genericKey xor prefixKey) xor 15967) and 0xFFFF
        if (decodedStrings[index] == null) {
            // Decoding works on a copy of the chars, so the masked table entry stays unchanged.
            val encoded = encodedStrings[index]!!.toCharArray()
            // The low byte of the entry's first char selects a base value from a table of 256
            // cases; the else branch covers the one remaining byte value.
            val baseKey = when (encoded[0].code and 0xFF) {
                0 -> 132
                1 -> 129
                2 -> 60
                3 -> 22
                4 -> 161
                5 -> 168
                6 -> 179
                7 -> 74
                8 -> 5
                9 -> 207
                10 -> 246
                11 -> 158
                12 -> 196
                13 -> 108
                14 -> 133
                15 -> 230
                16 -> 105
                17 -> 9
                18 -> 197
                19 -> 163
                20 -> 186
                21 -> 189
                22 -> 43
                23 -> 160
                24 -> 139
                25 -> 146
                26 -> 104
                27 -> 101
                28 -> 178
                29 -> 15
                30 -> 59
                31 -> 73
                32 -> 34
                33 -> 223
                34 -> 13
                35 -> 181
                36 -> 137
                37 -> 172
                38 -> 238
                39 -> 32
                40 -> 63
                41 -> 57
                42 -> 229
                43 -> 30
                44 -> 254
                45 -> 98
                46 -> 218
                47 -> 208
                48 -> 128
                49 -> 242
                50 -> 21
                51 -> 204
                52 -> 53
                53 -> 19
                54 -> 111
                55 -> 97
                56 -> 185
                57 -> 56
                58 -> 193
                59 -> 87
                60 -> 162
                61 -> 114
                62 -> 159
                63 -> 78
                64 -> 85
                65 -> 249
                66 -> 29
                67 -> 3
                68 -> 243
                69 -> 228
                70 -> 46
                71 -> 239
                72 -> 117
                73 -> 164
                74 -> 23
                75 -> 138
                76 -> 48
                77 -> 68
                78 -> 210
                79 -> 194
                80 -> 61
                81 -> 213
                82 -> 145
                83 -> 102
                84 -> 17
                85 -> 203
                86 -> 156
                87 -> 209
                88 -> 122
                89 -> 190
                90 -> 92
                91 -> 232
                92 -> 26
                93 -> 200
                94 -> 50
                95 -> 176
                96 -> 253
                97 -> 255
                98 -> 49
                99 -> 226
                100 -> 191
                101 -> 245
                102 -> 96
                103 -> 107
                104 -> 51
                105 -> 0
                106 -> 183
                107 -> 247
                108 -> 227
                109 -> 212
                110 -> 169
                111 -> 199
                112 -> 124
                113 -> 157
                114 -> 165
                115 -> 35
                116 -> 76
                117 -> 90
                118 -> 205
                119 -> 106
                120 -> 116
                121 -> 70
                122 -> 18
                123 -> 131
                124 -> 195
                125 -> 71
                126 -> 72
                127 -> 248
                128 -> 77
                129 -> 55
                130 -> 28
                131 -> 24
                132 -> 42
                133 -> 147
                134 -> 180
                135 -> 45
                136 -> 69
                137 -> 82
                138 -> 113
                139 -> 171
                140 -> 64
                141 -> 231
                142 -> 244
                143 -> 141
                144 -> 236
                145 -> 2
                146 -> 109
                147 -> 155
                148 -> 134
                149 -> 12
                150 -> 58
                151 -> 115
                152 -> 7
                153 -> 37
                154 -> 188
                155 -> 33
                156 -> 80
                157 -> 241
                158 -> 88
                159 -> 151
                160 -> 119
                161 -> 47
                162 -> 202
                163 -> 182
                164 -> 83
                165 -> 27
                166 -> 89
                167 -> 84
                168 -> 66
                169 -> 123
                170 -> 6
                171 -> 198
                172 -> 219
                173 -> 152
                174 -> 118
                175 -> 81
                176 -> 211
                177 -> 38
                178 -> 54
                179 -> 217
                180 -> 166
                181 -> 220
                182 -> 127
                183 -> 100
                184 -> 222
                185 -> 216
                186 -> 251
                187 -> 67
                188 -> 103
                189 -> 192
                190 -> 110
                191 -> 14
                192 -> 10
                193 -> 234
                194 -> 112
                195 -> 187
                196 -> 136
                197 -> 99
                198 -> 173
                199 -> 154
                200 -> 125
                201 -> 201
                202 -> 121
                203 -> 170
                204 -> 221
                205 -> 36
                206 -> 143
                207 -> 126
                208 -> 214
                209 -> 93
                210 -> 1
                211 -> 40
                212 -> 8
                213 -> 140
                214 -> 20
                215 -> 65
                216 -> 94
                217 -> 91
                218 -> 184
                219 -> 215
                220 -> 237
                221 -> 79
                222 -> 4
                223 -> 52
                224 -> 177
                225 -> 11
                226 -> 95
                227 -> 240
                228 -> 25
                229 -> 148
                230 -> 153
                231 -> 130
                232 -> 252
                233 -> 149
                234 -> 150
                235 -> 16
                236 -> 31
                237 -> 120
                238 -> 206
                239 -> 225
                240 -> 39
                241 -> 235
                242 -> 135
                243 -> 224
                244 -> 144
                245 -> 41
                246 -> 44
                247 -> 175
                248 -> 174
                249 -> 75
                250 -> 233
                251 -> 62
                252 -> 86
                253 -> 142
                254 -> 167
                else -> 250
            }
            // keyLow is the low byte of reference XOR prefixKey minus the base value, wrapped back
            // into 0..255. For example, a low byte of 10 with a base of 20 gives -10, which
            // becomes 246.
            var keyLow = ((reference xor prefixKey) and 255) - baseKey
            if (keyLow < 0) {
                keyLow += 256
            }
            // keyHigh is built the same way from the second byte of reference XOR prefixKey.
            var keyHigh = (((reference xor prefixKey) and 65535) ushr 8) - baseKey
            if (keyHigh < 0) {
                keyHigh += 256
            }
            val lastIndex = encoded.size - 1
            var i = 0
            // Chars at even positions are unmasked with keyLow and chars at odd positions with
            // keyHigh. The first char is also decoded here, even though it already chose the base
            // value.
            while (i <= lastIndex) {
                if (i % 2 == 0) {
                    encoded[i] = (encoded[i].code xor keyLow).toChar()
                    // After each char the key is rotated right by 3 within 8 bits and XORed with
                    // the char just decoded, so every key depends on the earlier output and the
                    // chars must be handled in order. For example, keyLow 1 rotates to 32, and
                    // then 32 XOR the char gives the next key.
                    keyLow = (keyLow ushr 3 or (keyLow shl 5) xor encoded[i].code) and 255
                } else {
                    encoded[i] = (encoded[i].code xor keyHigh).toChar()
                    keyHigh = (keyHigh ushr 3 or (keyHigh shl 5) xor encoded[i].code) and 255
                }
                ++i
            }
            // The cached string is interned, like the entries of the table.
            decodedStrings[index] = String(encoded).intern()
        }
        return decodedStrings[index]!!
    }
    /**
     * Returns the given exception as it is, so a caller can write throw passException(e).
     */
    private fun passException(cause: IllegalStateException): IllegalStateException {
            return cause
        }
    /**
     * Returns the int produced by the call site kept in slot 0, which is typed (long, long) ->
     * int. On first use the site is linked through the bootstrap handle; if linking fails, the
     * LinkageError is stored instead and thrown again on this call and on every later one.
     */
    private fun linkInt(arg1: Long, arg2: Long): Int {
            var cached: BootstrapLinkage?
            cached = BootstrapLinkage.cells.get(0)
            if (cached == null) {
                try {
                    cached =
                        BootstrapLinkage.keep(0,
                            BootstrapLinkage.site(bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                intCallType()),
                            null)
                } catch (error: LinkageError) {
                    cached = BootstrapLinkage.keep(0, null, error)
                }
            }
            try {
                // invokeExact needs the target type to match exactly, which BootstrapLinkage.site
                // checked at link time. Anything the target throws passes through unchanged.
                return (cached.get() as CallSite).target.invokeExact(arg1, arg2) as Int
            } catch (throwable: Throwable) {
                throw BootstrapLinkage.pass(throwable)
            }
        }
    /**
     * Finds the static bootstrap method on CallSiteLinker once and keeps the handle in slot 1.
     * Every call site in this class is linked through this one handle.
     */
    private fun bootstrapHandle(): MethodHandle {
            var cached: BootstrapLinkage?
            cached = BootstrapLinkage.cells.get(1)
            if (cached == null) {
                try {
                    cached =
                        BootstrapLinkage.keep(1,
                            MethodHandles.lookup()
                                .findStatic(CallSiteLinker::class.java, "", bootstrapType()),
                            null)
                } catch (reflection: ReflectiveOperationException) {
                    // Reflection failures are turned into the matching LinkageError, so slot 1
                    // holds the same kind of error that the other slots store.
                    cached = BootstrapLinkage.keep(1, null, BootstrapLinkage.failure(reflection))
                } catch (error: LinkageError) {
                    cached = BootstrapLinkage.keep(1, null, error)
                }
            }
            // Throws the stored error if the lookup failed, so each linking attempt fails the same
            // way.
            return cached.get() as MethodHandle
        }
    /**
     * Builds the standard bootstrap shape (Lookup, String, MethodType) -> CallSite; findStatic
     * needs this exact type to find the method.
     */
    private fun bootstrapType(): MethodType {
            return MethodType.methodType(CallSite::class.java,
                MethodHandles.Lookup::class.java,
                String::class.java,
                MethodType::class.java)
        }
    /**
     * Builds the type of the slot 0 call site, two longs in and an int out, which must match the
     * arguments used in linkInt.
     */
    private fun intCallType(): MethodType {
            return MethodType.methodType(java.lang.Integer.TYPE,
                java.lang.Long.TYPE,
                java.lang.Long.TYPE)
        }
    /**
     * Builds the shared type of all the linkException call sites: an object and two longs in, an
     * IllegalStateException out.
     */
    private fun exceptionCallType(): MethodType {
            return MethodType.methodType(IllegalStateException::class.java,
                Any::class.java,
                java.lang.Long.TYPE,
                java.lang.Long.TYPE)
        }
    /**
     * Returns the IllegalStateException made by the call site in slot 2. Like every linkExceptionN
     * method, it links its own slot, N+1, on first use through the shared bootstrap handle.
     */
    private fun linkException1(arg: Any?, arg0: Long, arg1: Long): IllegalStateException {
            val cached =
                BootstrapLinkage.cells.get(2)
                        ?: try {
                            // If two threads link at the same time, keep stores only the first
                            // result, and both threads then use that one site.
                            BootstrapLinkage.keep(2,
                                BootstrapLinkage.site(bootstrapHandle(),
                                    MethodHandles.lookup(),
                                    "",
                                    exceptionCallType()),
                                null)
                        } catch (error: LinkageError) {
                            // A linking failure is stored in the slot, so each later call throws
                            // the same error without trying to link again.
                            BootstrapLinkage.keep(2, null, error)
                        }
            try {
                // The result is the exception object itself and is not thrown here; throwing it is
                // left to the caller.
                return (cached.get() as CallSite).target.invokeExact(arg, arg0, arg1) as IllegalStateException
            } catch (throwable: Throwable) {
                throw BootstrapLinkage.pass(throwable)
            }
        }
    /**
     * Same pattern using slot 3; a failure here is stored only in this slot and does not block the
     * other call sites.
     */
    private fun linkException2(arg: Any?, arg0: Long, arg1: Long): IllegalStateException {
            val cached =
                BootstrapLinkage.cells.get(3)
                        ?: try {
                            BootstrapLinkage.keep(3,
                                BootstrapLinkage.site(bootstrapHandle(),
                                    MethodHandles.lookup(),
                                    "",
                                    exceptionCallType()),
                                null)
                        } catch (error: LinkageError) {
                            BootstrapLinkage.keep(3, null, error)
                        }
            try {
                return (cached.get() as CallSite).target.invokeExact(arg, arg0, arg1) as IllegalStateException
            } catch (throwable: Throwable) {
                throw BootstrapLinkage.pass(throwable)
            }
        }
    /**
     * Same pattern using slot 4 and the shared exception call type.
     */
    private fun linkException3(arg: Any?, arg0: Long, arg1: Long): IllegalStateException {
            val cached =
                BootstrapLinkage.cells.get(4)
                        ?: try {
                            BootstrapLinkage.keep(4,
                                BootstrapLinkage.site(bootstrapHandle(),
                                    MethodHandles.lookup(),
                                    "",
                                    exceptionCallType()),
                                null)
                        } catch (error: LinkageError) {
                            BootstrapLinkage.keep(4, null, error)
                        }
            try {
                return (cached.get() as CallSite).target.invokeExact(arg, arg0, arg1) as IllegalStateException
            } catch (throwable: Throwable) {
                throw BootstrapLinkage.pass(throwable)
            }
        }
    /**
     * Same pattern using slot 5.
     */
    private fun linkException4(arg: Any?, arg0: Long, arg1: Long): IllegalStateException {
            val cached =
                BootstrapLinkage.cells.get(5)
                        ?: try {
                            BootstrapLinkage.keep(5,
                                BootstrapLinkage.site(bootstrapHandle(),
                                    MethodHandles.lookup(),
                                    "",
                                    exceptionCallType()),
                                null)
                        } catch (error: LinkageError) {
                            BootstrapLinkage.keep(5, null, error)
                        }
            try {
                return (cached.get() as CallSite).target.invokeExact(arg, arg0, arg1) as IllegalStateException
            } catch (throwable: Throwable) {
                throw BootstrapLinkage.pass(throwable)
            }
        }
    /**
     * Same pattern using slot 6; errors from the target are rethrown through pass unchanged.
     */
    private fun linkException5(arg: Any?, arg0: Long, arg1: Long): IllegalStateException {
            val cached =
                BootstrapLinkage.cells.get(6)
                        ?: try {
                            BootstrapLinkage.keep(6,
                                BootstrapLinkage.site(bootstrapHandle(),
                                    MethodHandles.lookup(),
                                    "",
                                    exceptionCallType()),
                                null)
                        } catch (error: LinkageError) {
                            BootstrapLinkage.keep(6, null, error)
                        }
            try {
                return (cached.get() as CallSite).target.invokeExact(arg, arg0, arg1) as IllegalStateException
            } catch (throwable: Throwable) {
                throw BootstrapLinkage.pass(throwable)
            }
        }
    /**
     * Same pattern using slot 7.
     */
    private fun linkException6(arg: Any?, arg0: Long, arg1: Long): IllegalStateException {
            val cached =
                BootstrapLinkage.cells.get(7)
                        ?: try {
                            BootstrapLinkage.keep(7,
                                BootstrapLinkage.site(bootstrapHandle(),
                                    MethodHandles.lookup(),
                                    "",
                                    exceptionCallType()),
                                null)
                        } catch (error: LinkageError) {
                            BootstrapLinkage.keep(7, null, error)
                        }
            try {
                return (cached.get() as CallSite).target.invokeExact(arg, arg0, arg1) as IllegalStateException
            } catch (throwable: Throwable) {
                throw BootstrapLinkage.pass(throwable)
            }
        }
    /**
     * Same pattern using slot 8.
     */
    private fun linkException7(arg: Any?, arg0: Long, arg1: Long): IllegalStateException {
            val cached =
                BootstrapLinkage.cells.get(8)
                        ?: try {
                            BootstrapLinkage.keep(8,
                                BootstrapLinkage.site(bootstrapHandle(),
                                    MethodHandles.lookup(),
                                    "",
                                    exceptionCallType()),
                                null)
                        } catch (error: LinkageError) {
                            BootstrapLinkage.keep(8, null, error)
                        }
            try {
                return (cached.get() as CallSite).target.invokeExact(arg, arg0, arg1) as IllegalStateException
            } catch (throwable: Throwable) {
                throw BootstrapLinkage.pass(throwable)
            }
        }
    /**
     * Same pattern using slot 9.
     */
    private fun linkException8(arg: Any?, arg0: Long, arg1: Long): IllegalStateException {
            val cached =
                BootstrapLinkage.cells.get(9)
                        ?: try {
                            BootstrapLinkage.keep(9,
                                BootstrapLinkage.site(bootstrapHandle(),
                                    MethodHandles.lookup(),
                                    "",
                                    exceptionCallType()),
                                null)
                        } catch (error: LinkageError) {
                            BootstrapLinkage.keep(9, null, error)
                        }
            try {
                return (cached.get() as CallSite).target.invokeExact(arg, arg0, arg1) as IllegalStateException
            } catch (throwable: Throwable) {
                throw BootstrapLinkage.pass(throwable)
            }
        }
    /**
     * Same pattern using slot 10.
     */
    private fun linkException9(arg: Any?, arg0: Long, arg1: Long): IllegalStateException {
            val cached =
                BootstrapLinkage.cells.get(10)
                        ?: try {
                            BootstrapLinkage.keep(10,
                                BootstrapLinkage.site(bootstrapHandle(),
                                    MethodHandles.lookup(),
                                    "",
                                    exceptionCallType()),
                                null)
                        } catch (error: LinkageError) {
                            BootstrapLinkage.keep(10, null, error)
                        }
            try {
                return (cached.get() as CallSite).target.invokeExact(arg, arg0, arg1) as IllegalStateException
            } catch (throwable: Throwable) {
                throw BootstrapLinkage.pass(throwable)
            }
        }
    /**
     * Same pattern using slot 11.
     */
    private fun linkException10(arg: Any?, arg0: Long, arg1: Long): IllegalStateException {
            val cached =
                BootstrapLinkage.cells.get(11)
                        ?: try {
                            BootstrapLinkage.keep(11,
                                BootstrapLinkage.site(bootstrapHandle(),
                                    MethodHandles.lookup(),
                                    "",
                                    exceptionCallType()),
                                null)
                        } catch (error: LinkageError) {
                            BootstrapLinkage.keep(11, null, error)
                        }
            try {
                return (cached.get() as CallSite).target.invokeExact(arg, arg0, arg1) as IllegalStateException
            } catch (throwable: Throwable) {
                throw BootstrapLinkage.pass(throwable)
            }
        }
    /**
     * Same pattern using slot 12.
     */
    private fun linkException11(arg: Any?, arg0: Long, arg1: Long): IllegalStateException {
            val cached =
                BootstrapLinkage.cells.get(12)
                        ?: try {
                            BootstrapLinkage.keep(12,
                                BootstrapLinkage.site(bootstrapHandle(),
                                    MethodHandles.lookup(),
                                    "",
                                    exceptionCallType()),
                                null)
                        } catch (error: LinkageError) {
                            BootstrapLinkage.keep(12, null, error)
                        }
            try {
                return (cached.get() as CallSite).target.invokeExact(arg, arg0, arg1) as IllegalStateException
            } catch (throwable: Throwable) {
                throw BootstrapLinkage.pass(throwable)
            }
        }
    /**
     * Same pattern using slot 13.
     */
    private fun linkException12(arg: Any?, arg0: Long, arg1: Long): IllegalStateException {
            val cached =
                BootstrapLinkage.cells.get(13)
                        ?: try {
                            BootstrapLinkage.keep(13,
                                BootstrapLinkage.site(bootstrapHandle(),
                                    MethodHandles.lookup(),
                                    "",
                                    exceptionCallType()),
                                null)
                        } catch (error: LinkageError) {
                            BootstrapLinkage.keep(13, null, error)
                        }
            try {
                return (cached.get() as CallSite).target.invokeExact(arg, arg0, arg1) as IllegalStateException
            } catch (throwable: Throwable) {
                throw BootstrapLinkage.pass(throwable)
            }
        }
    /**
     * Same pattern using slot 14.
     */
    private fun linkException13(arg: Any?, arg0: Long, arg1: Long): IllegalStateException {
            val cached =
                BootstrapLinkage.cells.get(14)
                        ?: try {
                            BootstrapLinkage.keep(14,
                                BootstrapLinkage.site(bootstrapHandle(),
                                    MethodHandles.lookup(),
                                    "",
                                    exceptionCallType()),
                                null)
                        } catch (error: LinkageError) {
                            BootstrapLinkage.keep(14, null, error)
                        }
            try {
                return (cached.get() as CallSite).target.invokeExact(arg, arg0, arg1) as IllegalStateException
            } catch (throwable: Throwable) {
                throw BootstrapLinkage.pass(throwable)
            }
        }
    /**
     * Same pattern using slot 15.
     */
    private fun linkException14(arg: Any?, arg0: Long, arg1: Long): IllegalStateException {
            val cached =
                BootstrapLinkage.cells.get(15)
                        ?: try {
                            BootstrapLinkage.keep(15,
                                BootstrapLinkage.site(bootstrapHandle(),
                                    MethodHandles.lookup(),
                                    "",
                                    exceptionCallType()),
                                null)
                        } catch (error: LinkageError) {
                            BootstrapLinkage.keep(15, null, error)
                        }
            try {
                return (cached.get() as CallSite).target.invokeExact(arg, arg0, arg1) as IllegalStateException
            } catch (throwable: Throwable) {
                throw BootstrapLinkage.pass(throwable)
            }
        }
    /**
     * Same pattern using slot 16.
     */
    private fun linkException15(arg: Any?, arg0: Long, arg1: Long): IllegalStateException {
            val cached =
                BootstrapLinkage.cells.get(16)
                        ?: try {
                            BootstrapLinkage.keep(16,
                                BootstrapLinkage.site(bootstrapHandle(),
                                    MethodHandles.lookup(),
                                    "",
                                    exceptionCallType()),
                                null)
                        } catch (error: LinkageError) {
                            BootstrapLinkage.keep(16, null, error)
                        }
            try {
                return (cached.get() as CallSite).target.invokeExact(arg, arg0, arg1) as IllegalStateException
            } catch (throwable: Throwable) {
                throw BootstrapLinkage.pass(throwable)
            }
        }
    /**
     * Same pattern using slot 17.
     */
    private fun linkException16(arg: Any?, arg0: Long, arg1: Long): IllegalStateException {
            val cached =
                BootstrapLinkage.cells.get(17)
                        ?: try {
                            BootstrapLinkage.keep(17,
                                BootstrapLinkage.site(bootstrapHandle(),
                                    MethodHandles.lookup(),
                                    "",
                                    exceptionCallType()),
                                null)
                        } catch (error: LinkageError) {
                            BootstrapLinkage.keep(17, null, error)
                        }
            try {
                return (cached.get() as CallSite).target.invokeExact(arg, arg0, arg1) as IllegalStateException
            } catch (throwable: Throwable) {
                throw BootstrapLinkage.pass(throwable)
            }
        }
    /**
     * Same pattern using slot 18.
     */
    private fun linkException17(arg: Any?, arg0: Long, arg1: Long): IllegalStateException {
            val cached =
                BootstrapLinkage.cells.get(18)
                        ?: try {
                            BootstrapLinkage.keep(18,
                                BootstrapLinkage.site(bootstrapHandle(),
                                    MethodHandles.lookup(),
                                    "",
                                    exceptionCallType()),
                                null)
                        } catch (error: LinkageError) {
                            BootstrapLinkage.keep(18, null, error)
                        }
            try {
                return (cached.get() as CallSite).target.invokeExact(arg, arg0, arg1) as IllegalStateException
            } catch (throwable: Throwable) {
                throw BootstrapLinkage.pass(throwable)
            }
        }
    /**
     * Same pattern using slot 19, the last of the 20 slots in cells.
     */
    private fun linkException18(arg: Any?, arg0: Long, arg1: Long): IllegalStateException {
            val cached =
                BootstrapLinkage.cells.get(19)
                        ?: try {
                            BootstrapLinkage.keep(19,
                                BootstrapLinkage.site(bootstrapHandle(),
                                    MethodHandles.lookup(),
                                    "",
                                    exceptionCallType()),
                                null)
                        } catch (error: LinkageError) {
                            BootstrapLinkage.keep(19, null, error)
                        }
            try {
                return (cached.get() as CallSite).target.invokeExact(arg, arg0, arg1) as IllegalStateException
            } catch (throwable: Throwable) {
                throw BootstrapLinkage.pass(throwable)
            }
        }
    /**
     * Holds the result of a linking attempt: either a value, or the LinkageError that replaced it.
     * Either way, it is stored once and reused.
     */
    private class BootstrapLinkage private constructor(val value: Any?,
                                                       private val linkageError: LinkageError?) {
        /**
         * Throws the stored error on every call when there is one; otherwise returns the value,
         * which may be null.
         */
        fun get(): Any? {
            if (linkageError != null) {
                throw linkageError
            }
            return value
        }

        companion object {
            /**
             * Slot 0 holds the int call site, slot 1 holds the bootstrap handle, and slots 2 to 19
             * hold the exception call sites, one per linkException method.
             */
            val cells = AtomicReferenceArray<BootstrapLinkage>(20)
            fun keep(
                index: Int,
                value: Any?,
                error: LinkageError?,
            ): BootstrapLinkage {
                // compareAndSet succeeds only while the slot is still empty, so the first result
                // stored wins. Later callers get the stored entry back, even when their own
                // attempt produced something different.
                cells.compareAndSet(index, null, BootstrapLinkage(value, error))
                return cells.get(index)
            }

            /**
             * Calls the bootstrap handle with the lookup, name and type in arguments. It accepts
             * the result only if it is a CallSite whose target has exactly the requested type.
             */
            fun site(handle: MethodHandle, vararg arguments: Any?): Any? {
                try {
                    val site = handle.invokeWithArguments(*arguments)
                    if (site !is CallSite) {
                        throw ClassCastException()
                    }
                    // arguments[2] is the requested MethodType, so a site with a different target
                    // type is refused before invokeExact could fail on it.
                    if (site.target.type() != arguments[2]) {
                        throw WrongMethodTypeException()
                    }
                    return site
                } catch (error: Error) {
                    throw error
                } catch (throwable: Throwable) {
                    throw BootstrapMethodError(throwable)
                }
            }

            /**
             * Calls a handle whose first parameter must be a Lookup and that takes at least two
             * parameters. The result goes through an identity handle for the Class in
             * arguments[2], so a value of the wrong type fails the cast and is wrapped like other
             * failures.
             */
            fun constant(handle: MethodHandle, vararg arguments: Any?): Any? {
                try {
                    if (handle.type().parameterCount() < 2 ||
                        handle.type().parameterType(0) != MethodHandles.Lookup::class.java
                    ) {
                        throw BootstrapMethodError()
                    }
                    val value = handle.invokeWithArguments(*arguments)
                    return MethodHandles.identity(arguments[2] as Class<*>).invoke(value)
                } catch (error: Error) {
                    throw error
                } catch (throwable: Throwable) {
                    throw BootstrapMethodError(throwable)
                }
            }

            /**
             * Converts a reflective failure into a LinkageError. A cause that is already a
             * LinkageError is returned as it is. Otherwise the exception type picks
             * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
             * IncompatibleClassChangeError for any other type.
             */
            fun failure(exception: ReflectiveOperationException): LinkageError {
                val cause = exception.cause
                if (cause is LinkageError) {
                    return cause
                }
                var error: LinkageError = IncompatibleClassChangeError(exception.message)
                if (exception is IllegalAccessException) {
                    error = IllegalAccessError(exception.message)
                }
                if (exception is NoSuchMethodException) {
                    error = NoSuchMethodError(exception.message)
                }
                if (exception is NoSuchFieldException) {
                    error = NoSuchFieldError(exception.message)
                }
                // The new error keeps the underlying cause when there is one, and otherwise the
                // reflective exception itself, so the stack trace still shows the origin.
                error.initCause(cause ?: exception)
                return error
            }

            // Rethrows the throwable unchanged, whatever its type
            fun pass(throwable: Throwable): RuntimeException {
                // The declared return type is never produced; it lets callers write throw pass(t),
                // which tells the compiler that the catch branch does not continue.
                throw throwable
            }
        }
    }
}
