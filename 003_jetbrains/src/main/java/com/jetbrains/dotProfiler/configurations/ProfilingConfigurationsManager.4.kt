package com.jetbrains.dotProfiler.configurations

import com.intellij.execution.RunManagerListener
import com.intellij.openapi.components.Service
import com.jetbrains.dotTrace.BootstrapHost
import com.jetbrains.rd.platform.util.idea.LifetimedService
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType

/**
 * There is one instance per open project.
 */
@Service(Service.Level.PROJECT)
class ProfilingConfigurationsManager : LifetimedService() {
    companion object {
        /**
         * As with the listener's tables, reading this before assignment throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var stringTable: Array<String>
        private lateinit var stringCache: Array<String?>
    }

    class MyRunManagerListener : RunManagerListener {
        companion object {
            /**
             * These must be assigned before decode runs. Reading an unassigned lateinit property
             * throws UninitializedPropertyAccessException.
             */
            private lateinit var encodedStrings: Array<String>
            private lateinit var decodedStrings: Array<String?>

            @JvmStatic
            private fun passThrough(e: IllegalStateException): IllegalStateException {
                return e
            }

            // Decodes an entry of the encoded string table once and caches the interned result.
            @JvmStatic
            private fun decode(i: Int, i1: Int, i2: Int): String {
                // The index is i XOR i2 XOR 0x4c04, cut to 16 bits, so it falls in 0..65535. It
                // must still be below the size of both tables, or the lookup throws
                // ArrayIndexOutOfBoundsException. For example, i = 0x4c04 with i2 = 0 gives index
                // 0.
                val index = (i xor i2 xor 0x4c04) and 0xffff
                // A cached entry is returned as is, whatever i1 is. Later calls with the same
                // index but a different key get the text decoded with the first caller's key.
                // Nothing here is synchronized, so two threads can both decode one entry, and the
                // last write wins.
                if (decodedStrings[index] == null) {
                    val chars = encodedStrings[index].toCharArray()
                    // The seed comes from the low 8 bits of the still-encoded first char. Values
                    // 0..254 are listed and 255 goes to else, so every seed is in 0..255. An empty
                    // entry throws at chars[0] before this point.
                    val seed = when (chars[0].code and 0xff) {
                        0 -> 85
                        1 -> 239
                        2 -> 77
                        3 -> 61
                        4 -> 166
                        5 -> 234
                        6 -> 236
                        7 -> 73
                        8 -> 39
                        9 -> 124
                        10 -> 235
                        11 -> 95
                        12 -> 81
                        13 -> 129
                        14 -> 163
                        15 -> 5
                        16 -> 132
                        17 -> 3
                        18 -> 24
                        19 -> 135
                        20 -> 197
                        21 -> 118
                        22 -> 224
                        23 -> 22
                        24 -> 125
                        25 -> 18
                        26 -> 31
                        27 -> 87
                        28 -> 207
                        29 -> 157
                        30 -> 90
                        31 -> 190
                        32 -> 103
                        33 -> 70
                        34 -> 122
                        35 -> 148
                        36 -> 214
                        37 -> 137
                        38 -> 150
                        39 -> 204
                        40 -> 117
                        41 -> 241
                        42 -> 165
                        43 -> 231
                        44 -> 67
                        45 -> 151
                        46 -> 170
                        47 -> 7
                        48 -> 120
                        49 -> 66
                        50 -> 86
                        51 -> 80
                        52 -> 40
                        53 -> 28
                        54 -> 99
                        55 -> 100
                        56 -> 46
                        57 -> 220
                        58 -> 37
                        59 -> 2
                        60 -> 134
                        61 -> 136
                        62 -> 62
                        63 -> 187
                        64 -> 147
                        65 -> 181
                        66 -> 26
                        67 -> 242
                        68 -> 173
                        69 -> 121
                        70 -> 206
                        71 -> 168
                        72 -> 36
                        73 -> 205
                        74 -> 114
                        75 -> 211
                        76 -> 48
                        77 -> 27
                        78 -> 145
                        79 -> 44
                        80 -> 128
                        81 -> 140
                        82 -> 29
                        83 -> 30
                        84 -> 182
                        85 -> 229
                        86 -> 141
                        87 -> 133
                        88 -> 12
                        89 -> 4
                        90 -> 21
                        91 -> 233
                        92 -> 23
                        93 -> 152
                        94 -> 203
                        95 -> 92
                        96 -> 230
                        97 -> 49
                        98 -> 64
                        99 -> 246
                        100 -> 25
                        101 -> 228
                        102 -> 59
                        103 -> 192
                        104 -> 213
                        105 -> 184
                        106 -> 0
                        107 -> 167
                        108 -> 188
                        109 -> 179
                        110 -> 112
                        111 -> 139
                        112 -> 191
                        113 -> 105
                        114 -> 153
                        115 -> 110
                        116 -> 15
                        117 -> 102
                        118 -> 54
                        119 -> 14
                        120 -> 35
                        121 -> 218
                        122 -> 158
                        123 -> 227
                        124 -> 215
                        125 -> 69
                        126 -> 194
                        127 -> 104
                        128 -> 249
                        129 -> 216
                        130 -> 123
                        131 -> 225
                        132 -> 248
                        133 -> 245
                        134 -> 174
                        135 -> 159
                        136 -> 189
                        137 -> 202
                        138 -> 219
                        139 -> 68
                        140 -> 74
                        141 -> 217
                        142 -> 243
                        143 -> 108
                        144 -> 160
                        145 -> 154
                        146 -> 251
                        147 -> 52
                        148 -> 138
                        149 -> 209
                        150 -> 226
                        151 -> 63
                        152 -> 76
                        153 -> 9
                        154 -> 156
                        155 -> 72
                        156 -> 162
                        157 -> 130
                        158 -> 176
                        159 -> 34
                        160 -> 237
                        161 -> 126
                        162 -> 19
                        163 -> 221
                        164 -> 127
                        165 -> 65
                        166 -> 78
                        167 -> 57
                        168 -> 53
                        169 -> 50
                        170 -> 45
                        171 -> 199
                        172 -> 200
                        173 -> 113
                        174 -> 172
                        175 -> 94
                        176 -> 144
                        177 -> 244
                        178 -> 13
                        179 -> 169
                        180 -> 142
                        181 -> 20
                        182 -> 106
                        183 -> 210
                        184 -> 1
                        185 -> 119
                        186 -> 149
                        187 -> 47
                        188 -> 183
                        189 -> 79
                        190 -> 201
                        191 -> 60
                        192 -> 252
                        193 -> 250
                        194 -> 10
                        195 -> 222
                        196 -> 56
                        197 -> 255
                        198 -> 253
                        199 -> 88
                        200 -> 146
                        201 -> 55
                        202 -> 42
                        203 -> 43
                        204 -> 83
                        205 -> 175
                        206 -> 180
                        207 -> 71
                        208 -> 131
                        209 -> 33
                        210 -> 155
                        211 -> 32
                        212 -> 186
                        213 -> 238
                        214 -> 41
                        215 -> 84
                        216 -> 223
                        217 -> 198
                        218 -> 98
                        219 -> 177
                        220 -> 254
                        221 -> 247
                        222 -> 82
                        223 -> 171
                        224 -> 240
                        225 -> 193
                        226 -> 93
                        227 -> 38
                        228 -> 58
                        229 -> 16
                        230 -> 17
                        231 -> 107
                        232 -> 109
                        233 -> 97
                        234 -> 208
                        235 -> 101
                        236 -> 143
                        237 -> 75
                        238 -> 116
                        239 -> 115
                        240 -> 195
                        241 -> 178
                        242 -> 11
                        243 -> 161
                        244 -> 212
                        245 -> 51
                        246 -> 6
                        247 -> 232
                        248 -> 96
                        249 -> 111
                        250 -> 89
                        251 -> 91
                        252 -> 164
                        253 -> 196
                        254 -> 8
                        else -> 185
                    }
                    val key = i1 xor i2
                    // This subtracts modulo 256. For example, a low key byte of 16 with seed 85
                    // gives -69, which wraps to 187.
                    var evenKey = (key and 0xff) - seed
                    if (evenKey < 0) {
                        evenKey += 256
                    }
                    // This uses bits 8..15 of the key. For example, key 0x1234 gives 0x12 = 18,
                    // and 18 - seed wraps like the even key.
                    var oddKey = ((key and 0xffff) ushr 8) - seed
                    if (oddKey < 0) {
                        oddKey += 256
                    }
                    // Even and odd positions each use their own rolling key.
                    for (pos in chars.indices) {
                        val c = chars[pos]
                        if (pos % 2 == 0) {
                            // Only the low 8 bits of a char change, because the key stays in
                            // 0..255. The `and 0xff` on the next line drops the high bits the
                            // decoded char brings into the new key.
                            chars[pos] = (c.code xor evenKey).toChar()
                            // The key is rotated right by 3 within 8 bits, then XORed with the
                            // char just decoded. So each char depends on every earlier char at the
                            // same parity, and one wrong char spoils the rest of that parity. For
                            // example, 187 (10111011) rotates to 119 (01110111).
                            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[pos].code) and 0xff
                        } else {
                            chars[pos] = (c.code xor oddKey).toChar()
                            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[pos].code) and 0xff
                        }
                    }
                    // Interning makes equal decoded strings share one instance.
                    decodedStrings[index] = String(chars).intern()
                }
                // This is non-null because line 314 stored the entry when it was missing.
                return decodedStrings[index]!!
            }

            @JvmStatic
            private fun linkedInt56(p0: Long, p1: Long): Int {
                // Cell 56 holds the linkage for this site alone, and every linked method uses its
                // own cell number. A copied method needs a new number, or two sites would share
                // one linkage. A LinkageError is passed to keep instead of being thrown here.
                val linked = CallSiteLinkage.cells[56] ?: try {
                    CallSiteLinkage.keep(56, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "K", intSiteType()), null)
                } catch (error: LinkageError) {
                    CallSiteLinkage.keep(56, null, error)
                }
                try {
                    // invokeExact needs the call to match the site type (long, long)int exactly.
                    // The `as Int` gives Kotlin the return type. Changing the parameter types or
                    // the cast throws WrongMethodTypeException.
                    return (linked.get() as CallSite).target.invokeExact(p0, p1) as Int
                } catch (thrown: Throwable) {
                    // Every Throwable from the target, checked or not, goes through pass before
                    // being rethrown.
                    throw CallSiteLinkage.pass(thrown)
                }
            }

            // Bootstrap method shared by all call sites of this class.
            @JvmStatic
            private fun bootstrapHandle(): MethodHandle {
                val linked = CallSiteLinkage.cells[57] ?: try {
                    // This looks up static "a" on BootstrapHost with the type from bootstrapType,
                    // cached in cell 57 and shared by all sites here.
                    CallSiteLinkage.keep(57, MethodHandles.lookup().findStatic(BootstrapHost::class.java, "a", bootstrapType()), null)
                } catch (error: ReflectiveOperationException) {
                    // Reflective failures, such as a missing method or no access, go through
                    // failure before being stored. A LinkageError is stored directly.
                    CallSiteLinkage.keep(57, null, CallSiteLinkage.failure(error))
                } catch (error: LinkageError) {
                    CallSiteLinkage.keep(57, null, error)
                }
                return linked.get() as MethodHandle
            }

            @JvmStatic
            private fun bootstrapType(): MethodType {
                // These are the parameters an invokedynamic bootstrap method takes, (Lookup,
                // String, MethodType), and it returns a CallSite.
                val parameters = arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
                return MethodType.methodType(CallSite::class.java, parameters)
            }

            @JvmStatic
            private fun intSiteType(): MethodType {
                // The primitive long is required here. java.lang.Long would build a different
                // MethodType and break invokeExact. javaPrimitiveType is non-null for Long and
                // Int.
                val parameters = arrayOf<Class<*>>(Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!)
                return MethodType.methodType(Int::class.javaPrimitiveType, parameters)
            }

            @JvmStatic
            private fun linkedException58(p0: Any?, p1: Long, p2: Long): IllegalStateException {
                val linked = CallSiteLinkage.cells[58] ?: try {
                    CallSiteLinkage.keep(58, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "K", exceptionSiteType()), null)
                } catch (error: LinkageError) {
                    CallSiteLinkage.keep(58, null, error)
                }
                try {
                    // The result is cast to IllegalStateException to match the site type, which
                    // invokeExact needs.
                    return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as IllegalStateException
                } catch (thrown: Throwable) {
                    throw CallSiteLinkage.pass(thrown)
                }
            }

            @JvmStatic
            private fun exceptionSiteType(): MethodType {
                // The first parameter is Object, so p0 can be any reference or null. The two longs
                // stay primitive.
                val parameters = arrayOf<Class<*>>(Any::class.java, Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!)
                return MethodType.methodType(IllegalStateException::class.java, parameters)
            }

            @JvmStatic
            private fun linkedException59(p0: Any?, p1: Long, p2: Long): IllegalStateException {
                val linked = CallSiteLinkage.cells[59] ?: try {
                    CallSiteLinkage.keep(59, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "K", exceptionSiteType()), null)
                } catch (error: LinkageError) {
                    CallSiteLinkage.keep(59, null, error)
                }
                try {
                    return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as IllegalStateException
                } catch (thrown: Throwable) {
                    throw CallSiteLinkage.pass(thrown)
                }
            }

            @JvmStatic
            private fun linkedInt60(p0: Long, p1: Long): Int {
                val linked = CallSiteLinkage.cells[60] ?: try {
                    CallSiteLinkage.keep(60, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "K", intSiteType()), null)
                } catch (error: LinkageError) {
                    CallSiteLinkage.keep(60, null, error)
                }
                try {
                    return (linked.get() as CallSite).target.invokeExact(p0, p1) as Int
                } catch (thrown: Throwable) {
                    throw CallSiteLinkage.pass(thrown)
                }
            }

            @JvmStatic
            private fun linkedException61(p0: Any?, p1: Long, p2: Long): IllegalStateException {
                val linked = CallSiteLinkage.cells[61] ?: try {
                    CallSiteLinkage.keep(61, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "K", exceptionSiteType()), null)
                } catch (error: LinkageError) {
                    CallSiteLinkage.keep(61, null, error)
                }
                try {
                    return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as IllegalStateException
                } catch (thrown: Throwable) {
                    throw CallSiteLinkage.pass(thrown)
                }
            }

            @JvmStatic
            private fun linkedException62(p0: Any?, p1: Long, p2: Long): IllegalStateException {
                val linked = CallSiteLinkage.cells[62] ?: try {
                    CallSiteLinkage.keep(62, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "K", exceptionSiteType()), null)
                } catch (error: LinkageError) {
                    CallSiteLinkage.keep(62, null, error)
                }
                try {
                    return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as IllegalStateException
                } catch (thrown: Throwable) {
                    throw CallSiteLinkage.pass(thrown)
                }
            }

            @JvmStatic
            private fun linkedInt63(p0: Long, p1: Long): Int {
                val linked = CallSiteLinkage.cells[63] ?: try {
                    CallSiteLinkage.keep(63, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "K", intSiteType()), null)
                } catch (error: LinkageError) {
                    CallSiteLinkage.keep(63, null, error)
                }
                try {
                    return (linked.get() as CallSite).target.invokeExact(p0, p1) as Int
                } catch (thrown: Throwable) {
                    throw CallSiteLinkage.pass(thrown)
                }
            }
        }
    }
}
