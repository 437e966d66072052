/*
 * Holds an optional process id, an optional path, an argument string and an optional version as a
 * data class, while its companion object carries static set-up code. When the companion is
 * initialised, its init block first links a call site through a bootstrap method looked up on
 * CallSiteLinker. It invokes that call site with a new three-slot array and two long values, then
 * fills a six-entry string table by xor-decoding length-prefixed segments. decodeString later maps
 * a slot and two seeds to an entry of that table, deciphers it on first use and caches the
 * interned result. Link results and link errors are stored in CallSiteLinkage cells, where the
 * first stored outcome wins and is replayed on every later lookup.
 */
package com.jetbrains.dotTrace.run.configurations.unityAttach

import com.jetbrains.dotTrace.CallSiteLinker
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

/**
 * equals, hashCode, toString and copy cover only the four constructor properties; the companion's
 * static state takes no part in them.
 */
data class UnityArgument(val pid: Int?, val heuristicPath: String?, val arguments: String, val version: String?) {

    companion object {
        /**
         * Stays null until setSharedStrings is called; the init block never touches it.
         */
        private var sharedStrings: Array<String>? = null
        /**
         * Assigned only at the end of the second decoding pass in init, so reading it before init
         * completes throws UninitializedPropertyAccessException.
         */
        private lateinit var decodedStrings: Array<String?>
        /**
         * Same length as the decoded table (six); decodeString fills each entry lazily on first
         * request.
         */
        private lateinit var stringCache: Array<String?>

        /**
         * Resolves cell 1 once: it looks up a static method on CallSiteLinker with the bootstrap
         * signature and stores either the handle or the resulting LinkageError. The non-null
         * assertion holds because keep returns the cell it has just filled or found filled.
         */
        private fun bootstrapHandle(): MethodHandle {
            val linked = (CallSiteLinkage.cells.get(1)
                ?: (try {
                    CallSiteLinkage.keep(
                            1,
                            MethodHandles.lookup().findStatic(CallSiteLinker::class.java, "", bootstrapType()),
                            null
                    )
                } catch (error: ReflectiveOperationException) {
                    // Reflective lookup failures such as NoSuchMethodException are turned into the
                    // matching LinkageError before being stored, so every later call rethrows that
                    // same error.
                    CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error))
                } catch (error: LinkageError) {
                    // A LinkageError needs no mapping and is stored as it is.
                    CallSiteLinkage.keep(1, null, error)
                })
                    )!!

            // get either returns the stored handle or throws the stored error; a failed lookup is
            // never retried.
            return linked.get() as MethodHandle
        }

        /**
         * Builds (Lookup, String, MethodType) -> CallSite, the standard parameter shape of an
         * invokedynamic bootstrap method.
         */
        private fun bootstrapType(): MethodType {
            val parameters = arrayOf(MethodHandles.Lookup::class.java,

                    String::class.java,

                    MethodType::class.java

            )
            return MethodType.methodType(CallSite::class.java, parameters)
        }

        /**
         * Builds (Object, long, long) -> void. site checks that the linked target has exactly this
         * type, and invokeExact below requires the same.
         */
        private fun populateType(): MethodType {
            val parameters = arrayOf(Any::class.java,

                    java.lang.Long.TYPE,

                    java.lang.Long.TYPE

            )
            return MethodType.methodType(Void.TYPE, parameters)
        }

        /**
         * Links cell 0 lazily by running the bootstrap handle with a lookup, a name and
         * populateType through site, then calls the call site's target with the three arguments.
         */
        private fun populateConstants(p0: Any?, p1: Long, p2: Long) {
            val linked = (CallSiteLinkage.cells.get(0)
                    ?: (try {
                        CallSiteLinkage.keep(
                                0,
                                CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", populateType()),
                                null
                        )
                    } catch (error: LinkageError) {
                        CallSiteLinkage.keep(0, null, error)
                    })
                    )!!
            try {
                // The target is read on each call, so the current target of the call site is the
                // one that gets invoked.
                val target: MethodHandle = (linked.get() as CallSite).target
                // invokeExact matches the call's static types against the target type; the
                // parameters here (Any?, Long, Long, no result) line up with populateType, and any
                // mismatch throws WrongMethodTypeException.
                target.invokeExact(p0, p1, p2)
            } catch (thrown: Throwable) {
                // pass rethrows the Throwable unchanged, so this throw statement is never reached
                // itself; it only gives the catch block a thrown value.
                throw CallSiteLinkage.pass(thrown)
            }
        }

        /**
         * Runs once, when the companion is initialised. populateConstants must come first, and
         * both decoding passes must finish before decodedStrings and stringCache are assigned.
         */
        init {
            val key = 130175233718266L
            populateConstants(
                    arrayOfNulls<String>(3),

                    8610196508929340828L,

                    key
            )
            // The two passes share this array and the count, which is not reset between passes, so
            // together they must yield exactly six segments or decoded[count++] throws
            // ArrayIndexOutOfBoundsException.
            val decoded = arrayOfNulls<String>(6)
            var count = 0
            var source = ""
            var sourceLength = source.length
            // Only the first segment's length is given here; each later length is read from the
            // character that precedes its segment.
            var segmentLength = 9
            // Starts at -1 so the increment at the top of the loop lands on 0. After each segment,
            // position rests on the next length character, and the next increment steps past it.
            var position = -1
            var xorKey = 41
            var secondPass = false
            // Each source holds length-prefixed segments; both sources are decoded in turn
            while (true) {
                position++
                val chars = source.substring(position, position + segmentLength).toCharArray()
                var index = 0
                // The do-while touches chars[0] before checking the size, so every segment must
                // hold at least one character.
                do {
                    // Each character is xored with xorKey combined with a constant chosen by index
                    // % 7, so the pattern repeats every seven characters; for example, index 8
                    // gives 8 % 7 = 1 and uses the case-1 constant.
                    chars[index] = (chars[index].code xor (xorKey xor when (index % 7) {
                        0 -> 0xb
                        1 -> 0x72
                        2 -> 0x56
                        3 -> 0x6a
                        4 -> 0x59
                        5 -> 0x3a
                        else -> 7
                    })).toChar()
                    index++
                } while (index < chars.size)
                // Interning lets equal decoded strings share one instance.
                decoded[count++] = String(chars).intern()
                position += segmentLength
                // If data remain, the character at position is the next segment's length;
                // otherwise the current pass is finished.
                if (position < sourceLength) {
                    segmentLength = source[position].code
                    continue
                }
                // Only the end of the second pass publishes the arrays and leaves the loop.
                if (secondPass) {
                    decodedStrings = decoded
                    stringCache = arrayOfNulls<String>(6)
                    break
                }

                // The second pass restarts on its own source with its own starting length and key,
                // but keeps appending at count.
                source = ""
                sourceLength = source.length
                segmentLength = 12
                position = -1
                xorKey = 28
                secondPass = true
            }
        }

        /**
         * The index is (slot xor seedB xor a fixed mask) kept to its low 16 bits, and only results
         * 0 to 5 fall inside the table. Once an index is cached, later calls return the cached
         * string whatever seeds they pass, so the seeds matter only on the first request.
         */
        private fun decodeString(slot: Int, seedA: Int, seedB: Int): String? {
            val index = ((slot xor seedB) xor 0xffffcd8a.toInt()) and 0xffff
            if (stringCache[index] == null) {
                // The non-null assertion relies on init having filled all six entries.
                val buffer = decodedStrings[index]!!.toCharArray()
                // The low byte of the first character picks a per-string seed from the table; a
                // byte of 255 has no case and falls to the else branch.
                val seed: Int = when (buffer[0].code and 0xff) {
                    0 -> 0x31
                    1 -> 0xdd
                    2 -> 0x26
                    3 -> 0xc3
                    4 -> 0x40
                    5 -> 0x9e
                    6 -> 0x4a
                    7 -> 0xec
                    8 -> 0xe7
                    9 -> 0x6c
                    10 -> 0xe5
                    11 -> 0x3d
                    12 -> 0x01
                    13 -> 0x13
                    14 -> 0xa7
                    15 -> 0xac
                    16 -> 0xed
                    17 -> 0x82
                    18 -> 0xae
                    19 -> 0x49
                    20 -> 0x97
                    21 -> 0x66
                    22 -> 0xf6
                    23 -> 0x0c
                    24 -> 0x79
                    25 -> 0x9a
                    26 -> 0x85
                    27 -> 0x87
                    28 -> 0xab
                    29 -> 0x03
                    30 -> 0xee
                    31 -> 0x4b
                    32 -> 0x23
                    33 -> 0x5d
                    34 -> 0xd4
                    35 -> 0x77
                    36 -> 0x54
                    37 -> 0xb3
                    38 -> 0xc9
                    39 -> 0x75
                    40 -> 0xc1
                    41 -> 0x9d
                    42 -> 0x2c
                    43 -> 0xce
                    44 -> 0x98
                    45 -> 0x1f
                    46 -> 0x19
                    47 -> 0xfa
                    48 -> 0xd9
                    49 -> 0xd7
                    50 -> 0x99
                    51 -> 0xb5
                    52 -> 0x6b
                    53 -> 0x89
                    54 -> 0xda
                    55 -> 0xfd
                    56 -> 0x6a
                    57 -> 0x5e
                    58 -> 0x3b
                    59 -> 0x09
                    60 -> 0x3f
                    61 -> 0xcb
                    62 -> 0x6f
                    63 -> 0xbe
                    64 -> 0x8f
                    65 -> 0x52
                    66 -> 0x67
                    67 -> 0xc8
                    68 -> 0x32
                    69 -> 0x80
                    70 -> 0x88
                    71 -> 0x7c
                    72 -> 0xc2
                    73 -> 0x46
                    74 -> 0x78
                    75 -> 0xfb
                    76 -> 0x5c
                    77 -> 0xd8
                    78 -> 0x96
                    79 -> 0x25
                    80 -> 0xe6
                    81 -> 0x41
                    82 -> 0x30
                    83 -> 0xff
                    84 -> 0x34
                    85 -> 0x10
                    86 -> 0xb9
                    87 -> 0x1e
                    88 -> 0xe3
                    89 -> 0xcc
                    90 -> 0x17
                    91 -> 0x9c
                    92 -> 0xde
                    93 -> 0xd0
                    94 -> 0x61
                    95 -> 0x9b
                    96 -> 0xa6
                    97 -> 0xea
                    98 -> 0xf2
                    99 -> 0x2e
                    100 -> 0xef
                    101 -> 0xa5
                    102 -> 0x18
                    103 -> 0x64
                    104 -> 0x2b
                    105 -> 0x00
                    106 -> 0x45
                    107 -> 0xa9
                    108 -> 0xa8
                    109 -> 0xc7
                    110 -> 0xcd
                    111 -> 0x70
                    112 -> 0x27
                    113 -> 0x0a
                    114 -> 0xb1
                    115 -> 0x73
                    116 -> 0x43
                    117 -> 0xaa
                    118 -> 0x3c
                    119 -> 0x55
                    120 -> 0x33
                    121 -> 0x8a
                    122 -> 0x0b
                    123 -> 0x1a
                    124 -> 0x1b
                    125 -> 0x60
                    126 -> 0xdf
                    127 -> 0x21
                    128 -> 0x7f
                    129 -> 0xcf
                    130 -> 0x74
                    131 -> 0x81
                    132 -> 0xba
                    133 -> 0xb4
                    134 -> 0xe4
                    135 -> 0x6e
                    136 -> 0xbc
                    137 -> 0x28
                    138 -> 0x0f
                    139 -> 0x5f
                    140 -> 0x8c
                    141 -> 0xf8
                    142 -> 0xaf
                    143 -> 0xf0
                    144 -> 0x57
                    145 -> 0x6d
                    146 -> 0x59
                    147 -> 0x86
                    148 -> 0xdc
                    149 -> 0x35
                    150 -> 0xa1
                    151 -> 0x39
                    152 -> 0x65
                    153 -> 0x53
                    154 -> 0xb0
                    155 -> 0x4d
                    156 -> 0x1c
                    157 -> 0xd2
                    158 -> 0xc4
                    159 -> 0x2f
                    160 -> 0xd5
                    161 -> 0xe2
                    162 -> 0x69
                    163 -> 0x50
                    164 -> 0x24
                    165 -> 0x11
                    166 -> 0x2a
                    167 -> 0x7d
                    168 -> 0x94
                    169 -> 0xfe
                    170 -> 0xa3
                    171 -> 0x22
                    172 -> 0x93
                    173 -> 0xbf
                    174 -> 0xe0
                    175 -> 0xc5
                    176 -> 0x84
                    177 -> 0x36
                    178 -> 0xdb
                    179 -> 0x20
                    180 -> 0x4e
                    181 -> 0x38
                    182 -> 0x29
                    183 -> 0xca
                    184 -> 0xe1
                    185 -> 0xbb
                    186 -> 0x14
                    187 -> 0x72
                    188 -> 0x76
                    189 -> 0x3e
                    190 -> 0xf1
                    191 -> 0x04
                    192 -> 0xe9
                    193 -> 0x83
                    194 -> 0xeb
                    195 -> 0x8b
                    196 -> 0xa2
                    197 -> 0x7e
                    198 -> 0x06
                    199 -> 0x7b
                    200 -> 0x2d
                    201 -> 0x37
                    202 -> 0x68
                    203 -> 0x44
                    204 -> 0xd3
                    205 -> 0x47
                    206 -> 0xc0
                    207 -> 0x7a
                    208 -> 0x48
                    209 -> 0xf5
                    210 -> 0xb6
                    211 -> 0x0d
                    212 -> 0x0e
                    213 -> 0x15
                    214 -> 0x12
                    215 -> 0x95
                    216 -> 0xf4
                    217 -> 0x5b
                    218 -> 0xbd
                    219 -> 0xa4
                    220 -> 0x4f
                    221 -> 0x08
                    222 -> 0x3a
                    223 -> 0x16
                    224 -> 0xb7
                    225 -> 0xfc
                    226 -> 0xf3
                    227 -> 0xa0
                    228 -> 0x51
                    229 -> 0x9f
                    230 -> 0xe8
                    231 -> 0x8e
                    232 -> 0x62
                    233 -> 0xd6
                    234 -> 0xb8
                    235 -> 0xb2
                    236 -> 0x02
                    237 -> 0x5a
                    238 -> 0xc6
                    239 -> 0x91
                    240 -> 0x71
                    241 -> 0x58
                    242 -> 0xd1
                    243 -> 0x4c
                    244 -> 0x56
                    245 -> 0xf7
                    246 -> 0x63
                    247 -> 0x05
                    248 -> 0x1d
                    249 -> 0x92
                    250 -> 0x90
                    251 -> 0xf9
                    252 -> 0x8d
                    253 -> 0x42
                    254 -> 0xad
                    else -> 7
                }
                // The even-position key is the low byte of combined minus seed, and the
                // odd-position key is the second byte minus seed, each wrapped into 0..255. For
                // example, a low byte of 0x10 with seed 0x31 gives 16 - 49 = -33, and adding 256
                // yields 223.
                val combined = seedA xor seedB
                var rolling = (combined and 0xff) - seed
                if (rolling < 0) {
                    rolling += 256
                }
                var alternate = ((combined and 0xffff) ushr 8) - seed
                if (alternate < 0) {
                    alternate += 256
                }
                // Even and odd characters each use their own rolling key
                for (position in buffer.indices) {
                    // After each xor, the key is rotated left by five within a byte and xored with
                    // the decoded character. Each key therefore depends on all earlier characters
                    // of the same parity, and decoding has to run in order from position 0.
                    if (position % 2 == 0) {
                        buffer[position] = (buffer[position].code xor rolling).toChar()
                        rolling = (rolling shl 5 or (rolling ushr 3)) xor buffer[position].code
                        // Masking keeps the key in 0..255; without it, the shift would carry bits
                        // above the byte into the next step.
                        rolling = rolling and 0xff
                    } else {
                        buffer[position] = (buffer[position].code xor alternate).toChar()
                        alternate = (alternate shl 5 or (alternate ushr 3)) xor buffer[position].code
                        alternate = alternate and 0xff
                    }
                }
                // Stored interned, so repeated calls for the same index return the identical
                // instance.
                stringCache[index] = String(buffer).intern()
            }
            return stringCache[index]
        }

        /**
         * Returns its argument unchanged.
         */
        private fun passThroughState(e1: IllegalStateException): IllegalStateException {
            return e1
        }

        @JvmStatic
        fun getSharedStrings(): Array<String>? {
            return sharedStrings
        }

        /**
         * Stores the given reference as it is, so callers that keep the array can still change its
         * contents.
         */
        @JvmStatic
        fun setSharedStrings(value: Array<String>?) {
            sharedStrings = value
        }


        /**
         * Holds exactly one outcome of a link step: a value, or a LinkageError that get rethrows
         * on every call.
         */
        private class CallSiteLinkage private constructor(private val value: Any?, private val error: LinkageError?) {
            fun get(): Any? {
                if (error != null) {
                    throw error
                } else
                    return value
            }

            companion object {
                /**
                 * Thirty-one slots, of which this file uses cells 0 and 1; a slot is never cleared
                 * once it is set.
                 */
                val cells = AtomicReferenceArray<CallSiteLinkage>(31)

                /**
                 * Returns the cause directly when it is already a LinkageError; otherwise it maps
                 * the reflective exception type to the matching error.
                 */
                fun failure(thrown: ReflectiveOperationException): LinkageError {
                    if (thrown.cause is LinkageError) {
                        return thrown.cause as LinkageError
                    }
                    val linkageError = when {
                        thrown is NoSuchMethodException -> NoSuchMethodError(thrown.message)
                        thrown is IllegalAccessException -> java.lang.IllegalAccessError(thrown.message)
                        thrown is NoSuchFieldException -> NoSuchFieldError(thrown.message)
                        else -> IncompatibleClassChangeError(thrown.message)
                    }
                    // The new error is chained to the original cause when there is one, and
                    // otherwise to the reflective exception itself.
                    linkageError.initCause(if (thrown.cause != null) thrown.cause else thrown)
                    return linkageError
                }

                /**
                 * compareAndSet installs the outcome only into an empty cell, so when two callers
                 * race, both get back the first stored outcome and agree on it.
                 */
                fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinkage {
                    cells.compareAndSet(cell, null, CallSiteLinkage(value, error))
                    return cells.get(cell)!!
                }

                /**
                 * Declared to return RuntimeException but always throws its argument, so callers
                 * can write throw pass(x); Kotlin has no checked exceptions, so any Throwable
                 * passes through unchanged.
                 */
                fun pass(thrown: Throwable): RuntimeException {
                    throw thrown
                }

                /**
                 * Expects arguments in the order lookup, name, type. The result must be a CallSite
                 * whose target type equals arguments[2]; Errors propagate unchanged, and any other
                 * failure is wrapped in BootstrapMethodError.
                 */
                fun site(bootstrap: MethodHandle, vararg arguments: Any): Any {
                    try {
                        val made = bootstrap.invokeWithArguments(*arguments)
                        if (made !is CallSite) throw ClassCastException()
                        if (made.target.type() != arguments[2]) throw WrongMethodTypeException()
                        return made
                    } catch (e: Error) {
                        throw e
                    } catch (t: Throwable) {
                        throw BootstrapMethodError(t)
                    }
                }

                /**
                 * Requires a bootstrap with at least two parameters, the first a Lookup. It runs
                 * the bootstrap and passes the result through an identity handle of the class in
                 * arguments[2], which converts it to that type; non-Error failures are wrapped in
                 * BootstrapMethodError.
                 */
                fun constant(bootstrap: MethodHandle, vararg arguments: Any): Any? {
                    try {
                        if (bootstrap.type().parameterCount() < 2
                                || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) {
                            throw BootstrapMethodError()
                        }
                        return MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
                    } catch (e: Error) {
                        throw e
                    } catch (t: Throwable) {
                        throw BootstrapMethodError(t)
                    }
                }
            }
        }
    }
}
