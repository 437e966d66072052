/*
 * Holds three values and prints them as text, joining them with two separator strings taken from a
 * masked pool in the companion object. The companion's init fills encryptedStrings from that pool
 * when the class loads. decrypt then maps its arguments to a slot, unmasks that entry with two
 * rolling keys and caches the result. toString therefore depends on init having filled the slots
 * it asks for.
 */
package com.jetbrains.dotTrace.controller

@PublishedApi
internal data class Quadruple<out A, out B, out C>(
    val first: A,
    val second: B,
    val third: C
) {
    /**
     * Each decrypt call passes different arithmetic arguments, which both pick the slot and seed
     * the keys; the leading empty string makes the first plus a string concatenation.
     */
    override fun toString(): String =
        "" + first + decrypt(-677894040 - 6865, 677894040 - 13165, 137787523718740L.toInt()) + second +
            decrypt(-677894040 - 6866, -677894040 - -17829, 137787523718740L.toInt()) + third + ""

    private companion object {
        // Per-position keys for unpacking the string pool.
        private val POOL_KEYS = intArrayOf(36, 8, 18, 51, 91, 35, 85)

        // Key offsets, indexed by the low byte of an entry's first char.
        private val SHIFT_TABLE = intArrayOf(
            135, 134, 61, 41, 123, 225, 102, 85, 191, 174, 227, 200, 143, 195, 150, 188,
            81, 126, 176, 152, 206, 178, 120, 173, 187, 32, 116, 38, 39, 51, 82, 92,
            115, 106, 34, 36, 94, 22, 16, 113, 125, 35, 238, 217, 57, 138, 190, 239,
            64, 49, 151, 6, 70, 54, 172, 148, 196, 0, 205, 90, 11, 234, 7, 66,
            124, 110, 117, 210, 222, 104, 161, 17, 241, 100, 84, 170, 203, 8, 98, 252,
            231, 118, 48, 12, 79, 130, 97, 177, 194, 247, 67, 185, 80, 19, 230, 108,
            45, 122, 78, 153, 59, 164, 228, 60, 109, 215, 52, 25, 28, 56, 20, 53,
            214, 145, 154, 43, 129, 30, 132, 232, 242, 216, 131, 162, 103, 244, 114, 201,
            74, 46, 155, 23, 175, 208, 236, 147, 240, 149, 55, 86, 179, 42, 160, 107,
            157, 253, 221, 88, 237, 5, 197, 183, 76, 224, 212, 33, 101, 168, 15, 193,
            73, 248, 246, 99, 245, 72, 31, 182, 14, 189, 18, 142, 181, 165, 75, 40,
            71, 163, 223, 146, 243, 119, 251, 3, 204, 4, 50, 133, 254, 180, 128, 91,
            10, 1, 87, 167, 156, 9, 235, 171, 255, 202, 141, 233, 27, 37, 68, 219,
            220, 199, 198, 166, 44, 112, 140, 121, 13, 29, 137, 89, 213, 136, 250, 158,
            63, 65, 83, 229, 111, 93, 69, 218, 62, 192, 209, 144, 159, 226, 58, 186,
            127, 26, 21, 139, 2, 24, 169, 211, 77, 207, 105, 249, 95, 184, 96, 47
        )

        /**
         * Indexed by the same slot numbers decrypt computes, filled in order by init, one entry
         * per chunk.
         */
        private val encryptedStrings = arrayOfNulls<String>(2)

        // The pool is a sequence of length-prefixed chunks, each masked with POOL_KEYS.
        init {
            val blob = ""
            var count = 0
            // The first chunk is two chars long; after each chunk, the char at the current offset
            // gives the next chunk's length, and the offset++ at the top of the loop steps past
            // that length char.
            var chunkLength = 2
            var offset = -1
            while (true) {
                offset++
                val chars = blob.substring(offset, offset + chunkLength).toCharArray()
                for (j in chars.indices) {
                    // Positions wrap over the seven keys, so position 7 reuses the first key.
                    chars[j] = (chars[j].code xor (77 xor POOL_KEYS[j % 7])).toChar()
                }
                encryptedStrings[count++] = String(chars).intern()
                offset += chunkLength
                if (offset >= blob.length) break
                chunkLength = blob[offset].code
            }
        }

        private val decryptedStrings = arrayOfNulls<String>(2)

        // Decodes a pooled string once and caches the result.
        private fun decrypt(id: Int, seed: Int, salt: Int): String {
            // Only the low 16 bits are kept, and only results 0 and 1 fit the two-entry arrays.
            val slot = (id xor salt xor 0xffffd3c3.toInt()) and 0xffff
            decryptedStrings[slot]?.let { return it }
            val chars = encryptedStrings[slot]!!.toCharArray()
            // The low byte of the first masked char selects the shift.
            val shift = SHIFT_TABLE[chars[0].code and 0xff]
            val mixed = seed xor salt
            // For example, a low byte of 10 with a shift of 40 gives -30, which wraps to 226 and
            // keeps the key within 0..255.
            var evenKey = (mixed and 0xff) - shift
            if (evenKey < 0) {
                evenKey += 256
            }
            // The odd key is built from bits 8 to 15 of the mixed value.
            var oddKey = ((mixed and 0xffff) ushr 8) - shift
            if (oddKey < 0) {
                oddKey += 256
            }
            for (j in chars.indices) {
                if (j % 2 == 0) {
                    chars[j] = (chars[j].code xor evenKey).toChar()
                    // The next key is the old one rotated right by 3 within 8 bits, then xored
                    // with the char just decoded. Each key thus depends on all earlier decoded
                    // chars of the same parity.
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
                } else {
                    chars[j] = (chars[j].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
                }
            }
            val decoded = String(chars).intern()
            // Later calls for this slot return from the cache check above.
            decryptedStrings[slot] = decoded
            return decoded
        }
    }
}
