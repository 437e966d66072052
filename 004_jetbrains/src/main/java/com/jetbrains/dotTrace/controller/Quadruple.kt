/*
 * Holds three covariant values and renders them as text, with the two separators between them
 * taken from a small string table held in the companion object. The companion's init builds the
 * encoded table once, and decodeString turns one entry into text on first request and caches it by
 * slot. toString calls decodeString twice, so the table must be built before any instance is
 * printed.
 */
package com.jetbrains.dotTrace.controller

/**
 * Because all three type parameters are declared out, a Quadruple<String, Int, Long> can be used
 * where a Quadruple<Any, Any, Any> is expected, and the generated equals, hashCode and copy cover
 * all three properties.
 */
data class Quadruple<out A, out B, out C>(
    val first: A,
    val second: B,
    val third: C
) {
    /**
     * Both separators are computed from constant arithmetic on every call, but only the first call
     * per slot runs the decoding loop, and later calls read the cached value.
     */
    override fun toString(): String = "$first${decodeString(1096662690 - (-27442).toChar().code, 1096662690 - (-24707).toChar().code, 37655074914427L.toInt())}$second${decodeString(1096662690 - (-27443).toChar().code, -1096662690 - -29327, 37655074914427L.toInt())}$third"

    companion object {
        /**
         * encodedStrings is filled by init, and decodedStrings starts as nulls of the same length.
         * A lateinit property read before init has assigned it throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var encodedStrings: Array<String?>; private lateinit var decodedStrings: Array<String?>

        private fun unwrap(e: IllegalStateException): IllegalStateException = e

        // Decodes and caches the table entry selected by the given keys.
        private fun decodeString(index: Int, seed: Int, salt: Int): String {
            // Masking keeps only the low 16 bits, for example 0x12345 becomes 0x2345. The result
            // must still be below the table length, or the array access throws.
            val slot = (index xor salt xor 0x69af) and 0xffff
            if (decodedStrings[slot] == null) {
                var chars = encodedStrings[slot]!!.toCharArray()
                // The low byte of the entry's first character picks the base key from a 256-case
                // table, where else covers the value 255. The key is read before the loop below
                // changes that character.
                val key = when (chars[0].code and 0xff) {
                    0 -> 19; 1 -> 4; 2 -> 96; 3 -> 11; 4 -> 250; 5 -> 251; 6 -> 79; 7 -> 249
                    8 -> 30; 9 -> 40; 10 -> 136; 11 -> 195; 12 -> 135; 13 -> 199; 14 -> 223; 15 -> 83
                    16 -> 110; 17 -> 255; 18 -> 175; 19 -> 184; 20 -> 204; 21 -> 6; 22 -> 142; 23 -> 49
                    24 -> 32; 25 -> 108; 26 -> 211; 27 -> 126; 28 -> 253; 29 -> 168; 30 -> 213; 31 -> 28
                    32 -> 8; 33 -> 1; 34 -> 109; 35 -> 85; 36 -> 33; 37 -> 105; 38 -> 50; 39 -> 101
                    40 -> 172; 41 -> 63; 42 -> 157; 43 -> 13; 44 -> 104; 45 -> 218; 46 -> 72; 47 -> 125
                    48 -> 48; 49 -> 65; 50 -> 34; 51 -> 180; 52 -> 191; 53 -> 86; 54 -> 236; 55 -> 87
                    56 -> 209; 57 -> 235; 58 -> 70; 59 -> 21; 60 -> 116; 61 -> 36; 62 -> 56; 63 -> 201
                    64 -> 91; 65 -> 35; 66 -> 179; 67 -> 102; 68 -> 192; 69 -> 221; 70 -> 71; 71 -> 210
                    72 -> 107; 73 -> 233; 74 -> 130; 75 -> 217; 76 -> 227; 77 -> 190; 78 -> 177; 79 -> 232
                    80 -> 89; 81 -> 176; 82 -> 139; 83 -> 146; 84 -> 205; 85 -> 169; 86 -> 115; 87 -> 158
                    88 -> 165; 89 -> 153; 90 -> 241; 91 -> 25; 92 -> 212; 93 -> 216; 94 -> 78; 95 -> 219
                    96 -> 43; 97 -> 145; 98 -> 44; 99 -> 160; 100 -> 118; 101 -> 57; 102 -> 198; 103 -> 97
                    104 -> 243; 105 -> 26; 106 -> 73; 107 -> 59; 108 -> 58; 109 -> 64; 110 -> 18; 111 -> 2
                    112 -> 132; 113 -> 98; 114 -> 99; 115 -> 222; 116 -> 133; 117 -> 149; 118 -> 103; 119 -> 121
                    120 -> 61; 121 -> 41; 122 -> 171; 123 -> 100; 124 -> 68; 125 -> 123; 126 -> 9; 127 -> 202
                    128 -> 247; 129 -> 74; 130 -> 151; 131 -> 159; 132 -> 95; 133 -> 45; 134 -> 111; 135 -> 124
                    136 -> 208; 137 -> 67; 138 -> 120; 139 -> 239; 140 -> 24; 141 -> 23; 142 -> 10; 143 -> 127
                    144 -> 141; 145 -> 188; 146 -> 62; 147 -> 166; 148 -> 92; 149 -> 245; 150 -> 144; 151 -> 183
                    152 -> 7; 153 -> 178; 154 -> 20; 155 -> 128; 156 -> 113; 157 -> 154; 158 -> 163; 159 -> 114
                    160 -> 5; 161 -> 129; 162 -> 27; 163 -> 42; 164 -> 39; 165 -> 53; 166 -> 189; 167 -> 143
                    168 -> 54; 169 -> 131; 170 -> 229; 171 -> 244; 172 -> 47; 173 -> 55; 174 -> 215; 175 -> 16
                    176 -> 93; 177 -> 22; 178 -> 117; 179 -> 197; 180 -> 15; 181 -> 161; 182 -> 226; 183 -> 224
                    184 -> 75; 185 -> 52; 186 -> 140; 187 -> 0; 188 -> 134; 189 -> 38; 190 -> 186; 191 -> 90
                    192 -> 148; 193 -> 220; 194 -> 84; 195 -> 173; 196 -> 181; 197 -> 152; 198 -> 162; 199 -> 167
                    200 -> 237; 201 -> 112; 202 -> 200; 203 -> 77; 204 -> 150; 205 -> 37; 206 -> 69; 207 -> 81
                    208 -> 3; 209 -> 88; 210 -> 76; 211 -> 196; 212 -> 242; 213 -> 174; 214 -> 230; 215 -> 29
                    216 -> 203; 217 -> 214; 218 -> 187; 219 -> 185; 220 -> 106; 221 -> 206; 222 -> 66; 223 -> 254
                    224 -> 82; 225 -> 193; 226 -> 12; 227 -> 51; 228 -> 155; 229 -> 225; 230 -> 31; 231 -> 231
                    232 -> 246; 233 -> 156; 234 -> 17; 235 -> 14; 236 -> 170; 237 -> 122; 238 -> 194; 239 -> 94
                    240 -> 164; 241 -> 228; 242 -> 248; 243 -> 240; 244 -> 138; 245 -> 238; 246 -> 60; 247 -> 46
                    248 -> 147; 249 -> 182; 250 -> 207; 251 -> 137; 252 -> 252; 253 -> 80; 254 -> 119; else -> 234
                }
                // The even-position key starts as the low byte of seed xor salt minus the base
                // key, wrapped into 0..255. A low byte of 10 with base key 30 gives -20 + 256 =
                // 236.
                val evenStart = ((seed xor salt) and 0xff) - key
                var evenKey = if (evenStart < 0) evenStart + 0x100 else evenStart
                // The odd-position key is built the same way from bits 8 to 15 of seed xor salt.
                val highByte = ((seed xor salt) and 0xffff) ushr 8
                var oddKey = highByte - key
                if (oddKey < 0) { oddKey += 0x100 }
                // Even and odd positions use separate keys. After each character, its key is
                // rotated left by 5 within 8 bits (0x81 becomes 0x30) and then xored with the
                // decoded character. Each key therefore depends on every earlier character of the
                // same parity, so characters must be processed in order from the start.
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        evenKey = ((evenKey shl 5) or (evenKey ushr 3)) and 0xff
                        evenKey = (evenKey xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = ((oddKey shl 5) or (oddKey ushr 3)) and 0xff
                        oddKey = (oddKey xor chars[i].code) and 0xff
                    }
                }
                // Interning hands back the canonical instance, so repeated separators share one
                // String object.
                decodedStrings[slot] = String(chars).intern()
            }
            // The branch above fills the slot, so this read is not null.
            return decodedStrings[slot]!!
        }

        /**
         * Runs once when the companion is first used. It reads records that each begin with one
         * length character followed by that many payload characters. The first record's length is
         * fixed at 2 rather than read from the text.
         */
        init {
            val strings: Array<String?> = arrayOfNulls(2)
            val n = "".length
            var t: String
            var currentPos = -1
            var stringIndex = 0

            var w = 2.toChar()
            t = ""
            while (true) {
                currentPos += 1
                val str = t
                var chars = str.substring(currentPos, currentPos + w.code).toCharArray()

                var charIndex = 0
                do {
                    var resultChar = 0
                    // The position modulo 7 picks one of seven mask values, and each payload
                    // character is xored with that mask and with 124.
                    val currentCharIndex = charIndex % 7
                    if (currentCharIndex == 0) {
                        resultChar = 126
                    } else if (currentCharIndex == 1) {
                        resultChar = 40
                    } else if (currentCharIndex == 2) {
                        resultChar = 91
                    } else if (currentCharIndex == 3) {
                        resultChar = 72
                    } else if (currentCharIndex == 4) {
                        resultChar = 28
                    } else if (currentCharIndex == 5) {
                        resultChar = 57
                    } else if (currentCharIndex == 6) {
                        resultChar = 42
                    }
                    chars[charIndex] = (chars[charIndex].code xor 124 xor resultChar).toChar()
                    charIndex = charIndex + 1
                } while (charIndex < chars.size)

                val decoded = String(chars).intern()

                strings[stringIndex++] = decoded
                currentPos += w.code
                // Stops once the position reaches or passes the source length. Otherwise the
                // character at that position gives the next record's length, and the loop's
                // increment steps past it.
                if (currentPos >= n) break
                w = str[currentPos]
            }
            encodedStrings = strings
            // A fresh all-null cache of the same size makes every slot decode lazily on its first
            // request.
            decodedStrings = arrayOfNulls<String?>(2)
        }
    }
}
