/*
 * Reads a configuration value and converts its text to the requested type, falling back to a
 * default. It first tries a file whose path comes from a companion setting, and otherwise looks up
 * the setting directly. Both lookups go through method handles that are linked lazily: one
 * bootstrap handle is resolved once and used to build a call site per lookup. The outcome of each
 * linking step, a handle or a linkage error, is cached in a shared atomic slot array so later
 * calls reuse or rethrow it. Key suffixes, boolean words and messages come from an encoded table,
 * unpacked when the companion initializes and decoded per entry on first use.
 */
package com.jetbrains.dotTrace.ai.junie

import com.jetbrains.dotTrace.BootstrapHost
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.atomic.AtomicReferenceArray

class SettingsProvider {
    companion object {
        /**
         * Packed table filled once by buildStrings; decodeString reads entries by index and never
         * writes to it.
         */
        private val decodedStrings: Array<String?> = buildStrings()

        /**
         * Per-index cache of decoded text, the same size as the table. A null slot means not yet
         * decoded, and the first result stored for an index is returned later whatever j is
         * passed.
         */
        private val decodedCache = arrayOfNulls<String>(8)

        /**
         * Reads a setting, preferring the content of the file named by the path setting,
         * and parses it as [T]. Falls back to [defaultValue] when the value is missing,
         * blank or cannot be parsed.
         */
        inline fun <reified T> envOrDefaultWithPath(
            envKey: String,
            defaultValue: T
        ): T {
            // The key goes whole to the lookups and is cut to its low 32 bits with toInt for each
            // decodeString call.
            val siteKey = 11871696485001L
            val secure = run {
                // The path setting name is envKey followed by a decoded suffix.
                val propPathValue: String? = lookupPathSetting(
                    envKey + decodeString(-406841280 - 12184, -406841280 - 10097, siteKey.toInt()),
                    8857449051057574217L,
                    siteKey
                )

                // Only a non-blank path is tried. A missing or unreadable path, or any exception,
                // gives null, and the elvis below then falls back to the direct lookup of envKey.
                // An existing empty file gives an empty string rather than null, so there is no
                // fallback and the blank check returns defaultValue.
                if (!propPathValue.isNullOrBlank()) {
                    try {
                        val path = Paths.get(propPathValue)
                        if (Files.exists(path) && Files.isReadable(path))
                            Files.readString(path)
                        else null
                    } catch (e: Exception) {
                        null
                    }
                } else null
            } ?: lookupSetting(envKey, 8857449051057574217L, siteKey)

            // Trimming removes surrounding whitespace, such as a trailing newline from a file,
            // before parsing.
            val raw = secure?.trim()
            if (raw.isNullOrBlank()) return defaultValue

            return try {
                // Dispatches on the reified type. Numeric branches give null on a parse failure,
                // for example "12x" as Int, and the trailing elvis turns that null into
                // defaultValue.
                when (T::class) {
                    String::class  -> raw as T
                    Int::class     -> raw.toIntOrNull() as T?
                    Long::class    -> raw.toLongOrNull() as T?
                    Boolean::class -> (when {
                        // The two accepted words are decoded strings compared ignoring case; any
                        // other text maps to null and so to defaultValue.
                        raw.equals(decodeString(-406841280 - 12179, 406841280 + 15917, siteKey.toInt()), ignoreCase = true) -> true
                        raw.equals(decodeString(-406841280 - 12180, 406841280 + 30263, siteKey.toInt()), ignoreCase = true) -> false
                        else -> null
                    }) as T?
                    Double::class  -> raw.toDoubleOrNull() as T?
                    Float::class   -> raw.toFloatOrNull() as T?
                    else -> throw IllegalArgumentException(
                        decodeString(-406841280 - 12177, 406841280 + 33791, siteKey.toInt()) +
                            T::class.qualifiedName +
                            decodeString(-406841280 - 12178, -406841280 - 23053, siteKey.toInt())
                    )
                } ?: defaultValue
            } catch (e: Exception) {
                // This catch also absorbs the IllegalArgumentException thrown for types outside
                // the six listed, so such calls return defaultValue rather than failing.
                defaultValue
            }
        }

        // Unpacks the two encoded blocks of length-prefixed entries into the string table.
        private fun buildStrings(): Array<String?> {
            // Each slot receives one length-prefixed run of characters from the current block;
            // count keeps running, so second-block entries follow first-block ones.
            val result = arrayOfNulls<String>(8)
            var count = 0
            var data = ""
            var length = data.length
            // The first entry's length is fixed here; later lengths are read from the character
            // right after each entry.
            var size = 6
            var position = -1
            var key = 52
            var secondBlock = false
            while (true) {
                // Starting at -1 makes the first entry begin at index 0. After each entry,
                // position points at the next length character, and this increment steps past it.
                position++
                val chars = data.substring(position, position + size).toCharArray()
                var index = 0
                do {
                    // Each character is XORed with key xor a mask that cycles every seven
                    // characters, restarting at each entry.
                    val mask = when (index % 7) {
                        0 -> 88; 1 -> 20; 2 -> 42; 3 -> 46; 4 -> 104; 5 -> 99; else -> 26
                    }
                    chars[index] = (chars[index].code xor (key xor mask)).toChar()
                    index++
                } while (index < chars.size)

                result[count++] = String(chars).intern()
                position += size
                // While characters remain, the next length prefix is read and another entry is
                // unpacked from the same block.
                if (position < length) {
                    size = data[position].code
                    continue
                }
                // When the first block ends, state resets for the second block with its own
                // initial length and key; the end of the second block completes the table.
                if (secondBlock) break
                secondBlock = true
                data = ""
                length = data.length
                size = 5
                position = -1
                key = 8
            }
            return result
        }

        // Decodes an entry of the string table on first use and caches it.
        @PublishedApi
        internal fun decodeString(i: Int, j: Int, k: Int): String {
            // The index comes from i and k under a fixed mask and is kept to 16 bits; callers
            // choose i and k so that it lands on a table slot.
            val idx = (i xor k xor 0xffff9220.toInt()) and 0xffff
            if (decodedCache[idx] != null)
                return decodedCache[idx]!!
            val ch = decodedStrings[idx]!!.toCharArray()
            // The first encoded character's low byte picks a seed from a fixed 256-way
            // substitution; the else branch covers the one remaining value.
            val kSeed0 = (
                    when (ch[0].code and 0xff) {
                        0 -> 254; 1 -> 46; 2 -> 48; 3 -> 151; 4 -> 239; 5 -> 174; 6 -> 153; 7 -> 194; 8 -> 235
                        9 -> 187; 10 -> 134; 11 -> 103; 12 -> 225; 13 -> 23; 14 -> 234; 15 -> 177; 16 -> 176
                        17 -> 4; 18 -> 12; 19 -> 75; 20 -> 124; 21 -> 60; 22 -> 100; 23 -> 117; 24 -> 27
                        25 -> 182; 26 -> 190; 27 -> 208; 28 -> 17; 29 -> 140; 30 -> 24; 31 -> 18; 32 -> 216
                        33 -> 246; 34 -> 198; 35 -> 191; 36 -> 22; 37 -> 71; 38 -> 196; 39 -> 5; 40 -> 243
                        41 -> 21; 42 -> 186; 43 -> 221; 44 -> 207; 45 -> 54; 46 -> 160; 47 -> 229; 48 -> 211
                        49 -> 129; 50 -> 201; 51 -> 240; 52 -> 66; 53 -> 231; 54 -> 157; 55 -> 203; 56 -> 49
                        57 -> 165; 58 -> 83; 59 -> 148; 60 -> 80; 61 -> 87; 62 -> 34; 63 -> 88; 64 -> 74
                        65 -> 47; 66 -> 136; 67 -> 206; 68 -> 36; 69 -> 52; 70 -> 114; 71 -> 158; 72 -> 81
                        73 -> 79; 74 -> 205; 75 -> 220; 76 -> 230; 77 -> 61; 78 -> 255; 79 -> 172; 80 -> 224
                        81 -> 41; 82 -> 111; 83 -> 95; 84 -> 202; 85 -> 146; 86 -> 128; 87 -> 122; 88 -> 169
                        89 -> 137; 90 -> 26; 91 -> 67; 92 -> 15; 93 -> 132; 94 -> 94; 95 -> 145; 96 -> 37
                        97 -> 238; 98 -> 192; 99 -> 3; 100 -> 197; 101 -> 242; 102 -> 92; 103 -> 97; 104 -> 7
                        105 -> 183; 106 -> 155; 107 -> 50; 108 -> 131; 109 -> 125; 110 -> 188; 111 -> 252
                        112 -> 56; 113 -> 152; 114 -> 0; 115 -> 175; 116 -> 16; 117 -> 200; 118 -> 154
                        119 -> 44; 120 -> 57; 121 -> 180; 122 -> 70; 123 -> 109; 124 -> 228; 125 -> 113
                        126 -> 199; 127 -> 99; 128 -> 213; 129 -> 123; 130 -> 55; 131 -> 78; 132 -> 215
                        133 -> 31; 134 -> 25; 135 -> 166; 136 -> 237; 137 -> 173; 138 -> 13; 139 -> 89
                        140 -> 233; 141 -> 96; 142 -> 119; 143 -> 20; 144 -> 178; 145 -> 112; 146 -> 84
                        147 -> 222; 148 -> 9; 149 -> 138; 150 -> 245; 151 -> 72; 152 -> 29; 153 -> 1
                        154 -> 35; 155 -> 141; 156 -> 226; 157 -> 65; 158 -> 126; 159 -> 156; 160 -> 104
                        161 -> 121; 162 -> 14; 163 -> 236; 164 -> 249; 165 -> 168; 166 -> 204; 167 -> 189
                        168 -> 159; 169 -> 28; 170 -> 91; 171 -> 241; 172 -> 38; 173 -> 10; 174 -> 2
                        175 -> 63; 176 -> 106; 177 -> 33; 178 -> 223; 179 -> 209; 180 -> 53; 181 -> 185
                        182 -> 143; 183 -> 214; 184 -> 142; 185 -> 163; 186 -> 139; 187 -> 98; 188 -> 144
                        189 -> 68; 190 -> 247; 191 -> 107; 192 -> 116; 193 -> 43; 194 -> 32; 195 -> 40
                        196 -> 69; 197 -> 227; 198 -> 251; 199 -> 179; 200 -> 210; 201 -> 218; 202 -> 120
                        203 -> 93; 204 -> 108; 205 -> 212; 206 -> 150; 207 -> 77; 208 -> 253; 209 -> 149
                        210 -> 19; 211 -> 181; 212 -> 45; 213 -> 184; 214 -> 6; 215 -> 58; 216 -> 82
                        217 -> 161; 218 -> 101; 219 -> 162; 220 -> 130; 221 -> 42; 222 -> 118; 223 -> 115
                        224 -> 90; 225 -> 51; 226 -> 39; 227 -> 110; 228 -> 193; 229 -> 76; 230 -> 11
                        231 -> 127; 232 -> 64; 233 -> 8; 234 -> 102; 235 -> 105; 236 -> 195; 237 -> 248
                        238 -> 217; 239 -> 171; 240 -> 62; 241 -> 244; 242 -> 86; 243 -> 73; 244 -> 170
                        245 -> 30; 246 -> 59; 247 -> 232; 248 -> 135; 249 -> 219; 250 -> 133; 251 -> 85
                        252 -> 250; 253 -> 167; 254 -> 164; else -> 147
                    })
            // j xor k supplies two key bytes, each reduced by the seed modulo 256. For example, a
            // low byte of 10 with seed 30 gives 10 - 30 + 256 = 236.
            val jSeed0 = (j xor k)
            var ks0 = (jSeed0 and 0xff) - kSeed0
            if (ks0 < 0) ks0 += 0x100
            var ks1 = ((jSeed0 and 0xffff) ushr 8) - kSeed0
            if (ks1 < 0) ks1 += 0x100

            // Even positions use the first key byte and odd positions the second. After each
            // character, that byte is rotated right by three within eight bits and XORed with the
            // decoded character. For example, key 0x01 becomes 0x20 before the XOR, so each output
            // depends on earlier outputs of the same parity.
            for (t in ch.indices) {
                val ks = if (t % 2 == 0) ks0 else ks1
                ch[t] = (ch[t].code xor ks).toChar()
                if (t % 2 == 0) { ks0 = (((ks0 ushr 3) or (ks0 shl 5)) xor ch[t].code) and 0xff }
                else            { ks1 = (((ks1 ushr 3) or (ks1 shl 5)) xor ch[t].code) and 0xff }
            }
            decodedCache[idx] = String(ch).intern()
            return decodedCache[idx]!!
        }

        private fun sameException(e: Exception): Exception = e

        /**
         * Standard invokedynamic bootstrap shape: Lookup, name and MethodType in, CallSite out.
         */
        private fun bootstrapType(): MethodType = MethodType.methodType(CallSite::class.java, MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)

        /**
         * Shape of both lookup sites: an object and two primitive longs in, a String out, matching
         * the lookup functions' parameters.
         */
        private fun stringSiteType(): MethodType = MethodType.methodType(String::class.java, Any::class.java, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType)

        private fun bootstrapHandle(): MethodHandle {
            // Slot 1 caches the bootstrap handle shared by both lookup sites.
            val cell = CallSiteLinkage.cells[1]
            val resolved = if (cell == null) {
                try {
                    // A reflective failure is converted into the matching LinkageError before
                    // caching, so later calls rethrow it through get instead of retrying the
                    // lookup.
                    CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(BootstrapHost::class.java, "", bootstrapType()), null)
                } catch (e: ReflectiveOperationException) {
                    CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e))
                } catch (e: LinkageError) {
                    CallSiteLinkage.keep(1, null, e)
                }
            } else cell
            return resolved.get() as MethodHandle
        }

        @PublishedApi
        internal fun lookupPathSetting(value: Any?, firstKey: Long, secondKey: Long): String? {
            // Slot 2 holds this site. Linkage errors from bootstrapping, including the
            // BootstrapMethodError raised by site, are cached the same way.
            val cell = CallSiteLinkage.cells[2]
            val resolved = if (cell == null) {
                try {
                    CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null)
                } catch (e: LinkageError) {
                    CallSiteLinkage.keep(2, null, e)
                }
            } else cell
            return try {
                // invokeExact needs argument and return types matching stringSiteType exactly,
                // hence the Long parameters and the String? cast. pass rethrows the throwable
                // unchanged and never returns, so the outer throw only satisfies the compiler.
                resolved.get().let { it as CallSite }.target.invokeExact(value, firstKey, secondKey) as String?
            } catch (throwable: Throwable) {
                throw CallSiteLinkage.pass<RuntimeException>(throwable)
            }
        }

        @PublishedApi
        internal fun lookupSetting(value: Any?, firstKey: Long, secondKey: Long): String? {
            // Same linking as lookupPathSetting but in slot 8, so the two sites are linked and
            // cached independently.
            val cell = CallSiteLinkage.cells[8]
            val resolved = if (cell == null) {
                try {
                    CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null)
                } catch (e: LinkageError) {
                    CallSiteLinkage.keep(8, null, e)
                }
            } else cell
            return try {
                resolved.get().let { it as CallSite }.target.invokeExact(value, firstKey, secondKey) as String?
            } catch (throwable: Throwable) {
                throw CallSiteLinkage.pass<RuntimeException>(throwable)
            }
        }
    }

    /**
     * Outcome of one linking step: a value, or a LinkageError that get rethrows on every call.
     */
    private class CallSiteLinkage(val value: Any?, val error: LinkageError?) {
        fun get(): Any? {
            error?.let { throw it }
            return value
        }
        companion object {
            /**
             * Shared slots indexed by linking site; a slot stays null until its first attempt.
             */
            val cells: AtomicReferenceArray<CallSiteLinkage?> = AtomicReferenceArray(32)
            fun keep(index: Int, value: Any?, error: LinkageError?): CallSiteLinkage {
                // compareAndSet keeps the first stored outcome when threads race, and every caller
                // gets that stored outcome back.
                cells.compareAndSet(index, null, CallSiteLinkage(value, error))
                return cells[index]!!
            }
            /**
             * Calls the bootstrap with lookup, name and type, and requires a CallSite whose target
             * type equals the requested type in args[2]. Errors pass through as they are; anything
             * else is wrapped in BootstrapMethodError.
             */
            fun site(bootstrap: MethodHandle, vararg args: Any?): Any? = try {
                (bootstrap.invokeWithArguments(*args) as? CallSite ?: throw ClassCastException()).also {
                    if (it.target.type() != args[2]) throw WrongMethodTypeException()
                }
            } catch (error: Error) {
                throw error
            } catch (throwable: Throwable) {
                throw BootstrapMethodError(throwable)
            }
            fun constant(bootstrap: MethodHandle, vararg args: Any?): Any? = try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) throw BootstrapMethodError()
                MethodHandles.identity(args[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*args))
            } catch (error: Error) {
                throw error
            } catch (throwable: Throwable) {
                throw BootstrapMethodError(throwable)
            }
            /**
             * Reuses the cause when it is already a LinkageError. Otherwise it maps to the linkage
             * error of the same kind, defaulting to IncompatibleClassChangeError, with the cause
             * or the exception itself attached.
             */
            fun failure(thrown: ReflectiveOperationException): LinkageError {
                val cause = thrown.cause
                if (cause is LinkageError) return cause
                var error: LinkageError = IncompatibleClassChangeError(thrown.message)
                if (thrown is IllegalAccessException) error = IllegalAccessError(thrown.message)
                if (thrown is NoSuchMethodException) error = NoSuchMethodError(thrown.message)
                if (thrown is NoSuchFieldException) error = NoSuchFieldError(thrown.message)
                error.initCause(cause ?: thrown)
                return error
            }
            @Suppress("UNCHECKED_CAST")
            fun <T : Throwable> pass(thrown: Throwable): RuntimeException {
                throw thrown as T
            }
        }
    }
}
