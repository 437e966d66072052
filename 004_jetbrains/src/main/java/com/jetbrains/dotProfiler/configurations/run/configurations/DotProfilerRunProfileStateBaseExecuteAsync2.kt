/*
 * Starts a profiling run in three suspending steps: it builds a profile request from the execution
 * environment, waits until the owner's tool-window callback (or an immediate default) signals,
 * then starts the request through the solution's profiling host and returns the owner's onSuccess
 * result. Cancellation caught at fixed points is handed to small helpers, and each helper produces
 * the exception that is actually thrown. RD faults are logged and rethrown as plain exceptions.
 * The companion keeps a lazily decoded string table and a per-cell cache of linked call sites
 * whose targets build those exceptions; each cell is linked once and shared by all instances.
 */
package com.jetbrains.dotProfiler.configurations.run.configurations

import com.intellij.execution.ExecutionResult
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.project.Project
import com.jetbrains.dotTrace.BootstrapHost
import com.jetbrains.rd.util.reactive.RdFault
import com.jetbrains.rider.model.dotProfilingConfigurationsHost
import com.jetbrains.rider.projectView.solution
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.NoSuchElementException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * One instance serves one run, holding the owner that supplies the request, callbacks and logger,
 * and the environment whose project is used throughout.
 */
internal class DotProfilerRunProfileStateBaseExecuteAsync2(private val owner: DotProfilerRunProfileStateBase, private val environment: ExecutionEnvironment) {
    /**
     * Returns whatever owner.onSuccess returns; any step that fails ends the run with an exception
     * instead of a null result.
     */
    suspend fun run(scope: CoroutineScope): ExecutionResult? {
        val request = try {
            // A cancellation while preparing the request is not rethrown as is; the helper builds
            // a replacement exception from e and the two keys.
            owner.prepareProfileRequest(environment)
        } catch (e: CancellationException) {
            throw requestCancellationSite(e, SITE_KEY, KEY)
        }
        try {
            // waits until the tool window (or the default executor) reports that profiling may start
            suspendCancellableCoroutine<Unit> { cont ->
                val showToolWindow = owner.showToolWindow ?: { _: Project, onShown: () -> Unit -> onShown() }
                // The callback must invoke onShown at most once, because a second resume of the
                // same continuation throws IllegalStateException. If it never calls onShown, the
                // coroutine stays suspended until it is cancelled.
                showToolWindow(environment.project) { cont.resume(Unit) }
            }
        } catch (e: CancellationException) {
            // The first helper's result is thrown. If that result is itself a
            // CancellationException, it is caught below and replaced again; any other type
            // propagates from here unchanged.
            try {
                throw toolWindowCancellationSite(e, SITE_KEY, KEY)
            } catch (wrapped: CancellationException) {
                throw toolWindowRethrowSite(wrapped, SITE_KEY, KEY)
            }
        }

        return try {
            try {
                // Suspends until the host finishes starting the request. A NoSuchElementException
                // raised while reaching the host or making the call is swapped for the helper's
                // exception.
                owner.call(environment.project.solution.dotProfilingConfigurationsHost).startSuspending(request)
            } catch (e: NoSuchElementException) {
                throw callMissingElementSite(e, SITE_KEY, KEY)
            }
            // Reached only after the start call returns, so success handling never runs for a
            // request that did not start.
            owner.onSuccess(environment)
        } catch (e: CancellationException) {
            try {
                // The info message is written only while the scope's own context is still active.
                // In both cases the original e is rethrown below.
                if (scope.coroutineContext.isActive) {
                    // The message text comes from decodeString and is cached after its first use.
                    owner.logger.info(decodeString(1359720180 - 16120, -1359720180 - -17813, KEY.toInt()))
                }
            } catch (inner: CancellationException) {
                // A cancellation raised by the logging call itself replaces e with the helper's
                // exception.
                throw cancellationLogSite(inner, SITE_KEY, KEY)
            }
            // Rethrowing e unchanged keeps coroutine cancellation propagating to the caller.
            throw e
        } catch (fault: RdFault) {
            // The full fault is logged at warn level, but the caller receives only its
            // reasonMessage in a plain Exception, so the RdFault type does not escape.
            owner.logger.warn(fault)
            throw Exception(fault.reasonMessage)
        }
    }

    // holds a linked value or the linkage error, shared by all call sites of this class
    private class CallSiteCell(val value: Any?, val error: LinkageError?) {
        /**
         * A stored error is rethrown on every call, so a failed link fails the same way each time
         * and is never retried.
         */
        fun get(): Any? {
            if (error != null) {
                throw error
            }
            return value
        }

        companion object {
            /**
             * Fifteen slots indexed by cell number; this class uses 1 for the bootstrap handle and
             * 3, 8, 9, 12 and 14 for call sites.
             */
            val cells = AtomicReferenceArray<CallSiteCell>(15)

            fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteCell {
                // compareAndSet installs a cell only into an empty slot. When threads race, the
                // losing cell is dropped and every caller gets the winner's cell, so each slot is
                // set at most once.
                cells.compareAndSet(cell, null, CallSiteCell(value, error))
                return cells.get(cell)
            }

            /**
             * Invokes the bootstrap with (lookup, name, type). The result must be a CallSite whose
             * target type equals arguments[2], the requested type; otherwise a ClassCastException
             * or WrongMethodTypeException is raised.
             */
            fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any {
                try {
                    val made = bootstrap.invokeWithArguments(*arguments)
                    if (made !is CallSite) {
                        throw ClassCastException()
                    }
                    if (made.target.type() != arguments[2]) {
                        throw WrongMethodTypeException()
                    }
                    return made
                } catch (error: Error) {
                    throw error
                } catch (thrown: Throwable) {
                    throw BootstrapMethodError(thrown)
                }
            }

            /**
             * Maps a reflective lookup failure to the matching linkage error. A cause that is
             * already a LinkageError is returned as is; otherwise IllegalAccessException,
             * NoSuchMethodException and NoSuchFieldException map to their Error counterparts, and
             * anything else becomes IncompatibleClassChangeError.
             */
            fun failure(thrown: ReflectiveOperationException): LinkageError {
                val cause = thrown.cause
                if (cause is LinkageError) {
                    return cause
                }
                var error: LinkageError = IncompatibleClassChangeError(thrown.message)
                if (thrown is IllegalAccessException) {
                    error = IllegalAccessError(thrown.message)
                }
                if (thrown is NoSuchMethodException) {
                    error = NoSuchMethodError(thrown.message)
                }
                if (thrown is NoSuchFieldException) {
                    error = NoSuchFieldError(thrown.message)
                }
                // The original cause is kept when present, otherwise the reflective exception
                // itself; initCause is allowed because each error was built with a message only.
                error.initCause(thrown.cause ?: thrown)
                return error
            }

            /**
             * Typed Nothing so a catch block can rethrow any Throwable, checked ones included,
             * while the surrounding try still type-checks.
             */
            fun pass(thrown: Throwable): Nothing {
                throw thrown
            }
        }
    }

    companion object {
        /**
         * KEY is passed to decodeString truncated to its low 32 bits, and both keys are forwarded
         * to every call-site helper.
         */
        private const val KEY = 10057453731454L
        private const val SITE_KEY = -81414210535832573L

        private val stringTable: Array<String?>
        /**
         * One decoded string per table slot, filled on first request; it has the same four slots
         * as stringTable.
         */
        private val stringCache: Array<String?> = arrayOfNulls(4)

        private fun passThrough(e: RuntimeException): RuntimeException {
            return e
        }

        /**
         * The slot is selector xor key xor a constant, masked to 16 bits, and must fall in 0..3 or
         * the array access throws. The cache is not synchronized, so concurrent first calls may
         * both decode, but they store equal interned strings.
         */
        private fun decodeString(selector: Int, seed: Int, key: Int): String {
            val slot = (selector xor key xor 0xffff9180.toInt()) and 0xffff
            if (stringCache[slot] == null) {
                val chars: CharArray = stringTable[slot]!!.toCharArray()
                // The shift is chosen by the low 8 bits of the first encoded char; after masking,
                // only 255 reaches the else branch.
                val shift = when (chars[0].code and 255) {
                    0 -> 78
                    1 -> 253
                    2 -> 233
                    3 -> 255
                    4 -> 185
                    5 -> 217
                    6 -> 19
                    7 -> 210
                    8 -> 177
                    9 -> 119
                    10 -> 155
                    11 -> 248
                    12 -> 142
                    13 -> 214
                    14 -> 3
                    15 -> 45
                    16 -> 193
                    17 -> 144
                    18 -> 90
                    19 -> 167
                    20 -> 13
                    21 -> 159
                    22 -> 51
                    23 -> 104
                    24 -> 123
                    25 -> 244
                    26 -> 140
                    27 -> 4
                    28 -> 8
                    29 -> 191
                    30 -> 219
                    31 -> 117
                    32 -> 207
                    33 -> 228
                    34 -> 238
                    35 -> 108
                    36 -> 79
                    37 -> 254
                    38 -> 84
                    39 -> 202
                    40 -> 225
                    41 -> 187
                    42 -> 72
                    43 -> 251
                    44 -> 222
                    45 -> 73
                    46 -> 160
                    47 -> 12
                    48 -> 95
                    49 -> 118
                    50 -> 206
                    51 -> 130
                    52 -> 173
                    53 -> 169
                    54 -> 110
                    55 -> 145
                    56 -> 135
                    57 -> 101
                    58 -> 63
                    59 -> 129
                    60 -> 166
                    61 -> 232
                    62 -> 76
                    63 -> 215
                    64 -> 175
                    65 -> 58
                    66 -> 9
                    67 -> 239
                    68 -> 150
                    69 -> 80
                    70 -> 132
                    71 -> 237
                    72 -> 158
                    73 -> 44
                    74 -> 0
                    75 -> 148
                    76 -> 230
                    77 -> 147
                    78 -> 137
                    79 -> 141
                    80 -> 96
                    81 -> 60
                    82 -> 183
                    83 -> 89
                    84 -> 25
                    85 -> 125
                    86 -> 231
                    87 -> 124
                    88 -> 32
                    89 -> 112
                    90 -> 224
                    91 -> 36
                    92 -> 29
                    93 -> 216
                    94 -> 35
                    95 -> 28
                    96 -> 87
                    97 -> 70
                    98 -> 127
                    99 -> 178
                    100 -> 245
                    101 -> 195
                    102 -> 252
                    103 -> 7
                    104 -> 57
                    105 -> 126
                    106 -> 38
                    107 -> 75
                    108 -> 33
                    109 -> 234
                    110 -> 77
                    111 -> 1
                    112 -> 218
                    113 -> 27
                    114 -> 67
                    115 -> 186
                    116 -> 115
                    117 -> 204
                    118 -> 246
                    119 -> 98
                    120 -> 37
                    121 -> 10
                    122 -> 91
                    123 -> 226
                    124 -> 200
                    125 -> 179
                    126 -> 11
                    127 -> 180
                    128 -> 243
                    129 -> 139
                    130 -> 21
                    131 -> 48
                    132 -> 62
                    133 -> 122
                    134 -> 102
                    135 -> 163
                    136 -> 71
                    137 -> 176
                    138 -> 47
                    139 -> 196
                    140 -> 114
                    141 -> 82
                    142 -> 120
                    143 -> 106
                    144 -> 213
                    145 -> 149
                    146 -> 34
                    147 -> 31
                    148 -> 94
                    149 -> 116
                    150 -> 50
                    151 -> 88
                    152 -> 128
                    153 -> 81
                    154 -> 153
                    155 -> 69
                    156 -> 198
                    157 -> 43
                    158 -> 92
                    159 -> 223
                    160 -> 174
                    161 -> 42
                    162 -> 100
                    163 -> 109
                    164 -> 156
                    165 -> 103
                    166 -> 136
                    167 -> 236
                    168 -> 249
                    169 -> 157
                    170 -> 99
                    171 -> 227
                    172 -> 15
                    173 -> 107
                    174 -> 164
                    175 -> 152
                    176 -> 55
                    177 -> 105
                    178 -> 133
                    179 -> 190
                    180 -> 56
                    181 -> 41
                    182 -> 131
                    183 -> 85
                    184 -> 54
                    185 -> 184
                    186 -> 203
                    187 -> 59
                    188 -> 68
                    189 -> 161
                    190 -> 151
                    191 -> 14
                    192 -> 192
                    193 -> 65
                    194 -> 5
                    195 -> 242
                    196 -> 220
                    197 -> 154
                    198 -> 162
                    199 -> 247
                    200 -> 17
                    201 -> 53
                    202 -> 208
                    203 -> 211
                    204 -> 24
                    205 -> 235
                    206 -> 165
                    207 -> 6
                    208 -> 74
                    209 -> 93
                    210 -> 146
                    211 -> 197
                    212 -> 39
                    213 -> 171
                    214 -> 46
                    215 -> 61
                    216 -> 26
                    217 -> 18
                    218 -> 209
                    219 -> 23
                    220 -> 189
                    221 -> 64
                    222 -> 205
                    223 -> 49
                    224 -> 201
                    225 -> 181
                    226 -> 188
                    227 -> 52
                    228 -> 199
                    229 -> 138
                    230 -> 172
                    231 -> 16
                    232 -> 241
                    233 -> 121
                    234 -> 168
                    235 -> 2
                    236 -> 20
                    237 -> 212
                    238 -> 40
                    239 -> 97
                    240 -> 182
                    241 -> 83
                    242 -> 66
                    243 -> 221
                    244 -> 250
                    245 -> 111
                    246 -> 86
                    247 -> 229
                    248 -> 194
                    249 -> 22
                    250 -> 113
                    251 -> 143
                    252 -> 170
                    253 -> 240
                    254 -> 134
                    else -> 30
                }
                // evenKey comes from the low byte and oddKey from the second byte of seed xor key,
                // each minus shift and wrapped into 0..255. For example, a low byte of 10 with
                // shift 20 gives -10, then 246.
                val mixed = seed xor key
                var evenKey = (mixed and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                // even and odd positions use separate rolling keys fed by the decoded char
                for (index in chars.indices) {
                    val c = chars[index]
                    if (index % 2 == 0) {
                        chars[index] = (c.code xor evenKey).toChar()
                        // This is an 8-bit rotate right by 3 followed by an xor with the decoded
                        // char. For example, key 1 rotates to 32. Each key therefore depends on
                        // every earlier decoded char of the same parity.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[index].code) and 0xff
                    } else {
                        chars[index] = (c.code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[index].code) and 0xff
                    }
                }
                // Interning lets equal decoded strings share one instance.
                stringCache[slot] = String(chars).intern()
            }
            // The non-null assertion holds because the slot was either cached already or filled
            // just above.
            return stringCache[slot]!!
        }

        /**
         * Each site helper maps to one fixed cell and forwards its arguments: the caught exception
         * and the two keys.
         */
        private fun requestCancellationSite(p0: Any?, p1: Long, p2: Long): RuntimeException {
            return linkedRuntimeException(3, p0, p1, p2)
        }

        private fun toolWindowCancellationSite(p0: Any?, p1: Long, p2: Long): RuntimeException {
            return linkedRuntimeException(8, p0, p1, p2)
        }

        private fun toolWindowRethrowSite(p0: Any?, p1: Long, p2: Long): RuntimeException {
            return linkedRuntimeException(9, p0, p1, p2)
        }

        private fun callMissingElementSite(p0: Any?, p1: Long, p2: Long): RuntimeException {
            return linkedRuntimeException(12, p0, p1, p2)
        }

        private fun cancellationLogSite(p0: Any?, p1: Long, p2: Long): RuntimeException {
            return linkedRuntimeException(14, p0, p1, p2)
        }

        // links the call site of the given cell once and lets its target produce the exception to throw
        private fun linkedRuntimeException(cell: Int, p0: Any?, p1: Long, p2: Long): RuntimeException {
            // The fast path reads the cell without locking. On a miss it links with the bootstrap
            // handle, this class's lookup, an empty name, and the (Object, long, long) to
            // RuntimeException type.
            var linked = CallSiteCell.cells.get(cell)
            if (linked == null) {
                linked = try {
                    CallSiteCell.keep(cell, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableType()), null)
                } catch (error: LinkageError) {
                    // A linkage failure is stored in the cell, so later calls for the same cell
                    // rethrow it without linking again.
                    CallSiteCell.keep(cell, null, error)
                }
            }
            return try {
                (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
            } catch (thrown: Throwable) {
                // Anything the target throws propagates unchanged instead of being returned.
                CallSiteCell.pass(thrown)
            }
        }

        private fun bootstrapHandle(): MethodHandle {
            // The bootstrap handle is resolved once and cached in cell 1. Reflective failures are
            // converted by failure() and stored, so every later call fails the same way.
            var linked = CallSiteCell.cells.get(1)
            if (linked == null) {
                linked = try {
                    CallSiteCell.keep(1, MethodHandles.lookup().findStatic(BootstrapHost::class.java, "", bootstrapType()), null)
                } catch (e: ReflectiveOperationException) {
                    CallSiteCell.keep(1, null, CallSiteCell.failure(e))
                } catch (e: LinkageError) {
                    CallSiteCell.keep(1, null, e)
                }
            }
            return linked.get() as MethodHandle
        }

        /**
         * This is the standard bootstrap shape: (Lookup, String, MethodType) returning CallSite.
         */
        private fun bootstrapType(): MethodType {
            return MethodType.methodType(
                CallSite::class.java,
                MethodHandles.Lookup::class.java,
                java.lang.String::class.java,
                MethodType::class.java
            )
        }

        /**
         * A linked target must have exactly this type, or site() rejects it.
         */
        private fun throwableType(): MethodType {
            return MethodType.methodType(
                java.lang.RuntimeException::class.java,
                Any::class.java,
                Long::class.javaPrimitiveType,
                Long::class.javaPrimitiveType
            )
        }

        init {
            // Four slots, filled in order across both blobs, so count keeps running from the first
            // blob into the second.
            val table = arrayOfNulls<String>(4)
            var count = 0
            // two encoded blobs of length-prefixed chunks, each with its own first chunk length and key
            for ((blob, firstLength, blobKey) in listOf(Triple("", 15, 55), Triple("", 54, 83))) {
                var position = 0
                var length = firstLength
                while (true) {
                    // The first chunk uses the length from the triple; every later chunk's length
                    // is read from the char just before that chunk.
                    val chars = blob.substring(position, position + length).toCharArray()
                    var index = 0
                    do {
                        // The mask cycles through seven values by position within the chunk, and
                        // each char is xored with blobKey xor mask.
                        val mask = when (index % 7) {
                            0 -> 81
                            1 -> 75
                            2 -> 99
                            3 -> 73
                            4 -> 114
                            5 -> 22
                            else -> 123
                        }
                        chars[index] = (chars[index].code xor (blobKey xor mask)).toChar()
                        index++
                    } while (index < chars.size)
                    // Each decoded chunk becomes the next table entry, so table order matches the
                    // slots decodeString computes.
                    table[count++] = String(chars).intern()
                    position += length
                    // Reaching the end of the blob ends that blob. Otherwise the next char gives
                    // the next chunk's length and is skipped.
                    if (position >= blob.length) {
                        break
                    }
                    length = blob[position].code
                    position++
                }
            }
            // Assigned once, after both blobs are read, before decodeString can run.
            stringTable = table
        }
    }
}
