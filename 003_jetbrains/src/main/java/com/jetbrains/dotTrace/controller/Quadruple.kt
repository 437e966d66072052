/*
 * Holds three covariant values as a data class and builds its toString output by placing two
 * separator strings between them, each fetched from a private string table. When the companion
 * initializes, it fills that table by cutting a source string into length-prefixed chunks and
 * XOR-ing every char with a repeating seven-step key. decodeString then removes a second,
 * byte-wise XOR layer from one entry the first time it is asked for, and caches the result so
 * later calls skip the work. The table must be loaded before any decode, which the companion's
 * property order guarantees.
 */
package com.jetbrains.dotTrace.controller

/**
 * Represents a group of three values [first], [second] and [third].
 */
public data class Quadruple<out A, out B, out C>(
    val first: A,
    val second: B,
    val third: C
)  {
    /**
     * Returns string representation of the [Quadruple] including its [first], [second] and [third] values.
     */
    public override fun toString(): String {
        // Only the low 32 bits of l survive toInt(), and that same Int is passed as the salt to
        // both lookups, so both slot selection and key mixing depend on it.
        val l = 87045083259896L
        // The two first arguments differ by exactly one, so after the XOR and mask in decodeString
        // they select neighbouring table slots. The second arguments feed only the key streams.
        return "$first${decodeString(-1018938180 - -1690, -1018938180 - -15657, l.toInt())}$second${decodeString(-1018938180 - -1691, -1018938180 - 12356, l.toInt())}$third"
    }

    /**
     * Its initializers run once, before any decodeString call can read the table.
     */
    private companion object {
        /**
         * Must be declared, and so initialized, before anything decodes, because decodeString
         * reads it without checking that it exists.
         */
        private val encryptedStrings: Array<String?> = loadStrings()

        /**
         * Parallel to encryptedStrings: slot n caches the fully decoded form of entry n. Only
         * indices 0 and 1 exist, so any other computed slot throws ArrayIndexOutOfBoundsException.
         */
        private val decryptedCache = arrayOfNulls<String>(2)

        // Splits the source into length-prefixed chunks and removes the first XOR layer from each.
        private fun loadStrings(): Array<String?> {
            // Room for exactly two chunks; a third chunk would overflow the array at
            // strings[count++].
            val strings = arrayOfNulls<String>(2)
            var count = 0
            val source = ""
            val sourceLength = source.length
            // Only the first chunk has a fixed length. Each later length is read from the char
            // just before that chunk.
            var chunkLength = 2
            // Starting at -1 lets the increment at the loop top land on 0 for the first chunk. On
            // later passes the same increment steps past the length char.
            var offset = -1
            while (true) {
                offset++
                val chars = source.substring(offset, offset + chunkLength).toCharArray()
                var index = 0
                do {
                    // The key cycles with period seven, so chars 0, 7, 14 and so on share one key
                    // value.
                    val key = when (index % 7) {
                        0 -> 103
                        1 -> 66
                        2 -> 56
                        3 -> 118
                        4 -> 49
                        5 -> 2
                        else -> 90
                    }
                    // Each char is XORed with (96 xor key). Since XOR undoes itself, applying the
                    // same keys again would restore the input.
                    chars[index] = (chars[index].code xor (96 xor key)).toChar()
                    index++
                } while (index < chars.size)
                // Interning makes equal entries share one String instance.
                strings[count++] = String(chars).intern()
                offset += chunkLength
                // After a chunk, offset points at the next length char; reaching or passing the
                // end means no further chunk follows.
                if (offset >= sourceLength) {
                    return strings
                }
                // The length char's code point is taken directly as the next chunk's char count.
                chunkLength = source[offset].code
            }
        }

        // Decrypts an entry of the string table on first use and caches it.
        private fun decodeString(i: Int, keyPart: Int, webOfTimeSalt: Int): String {
            // The slot comes from i, the salt and a constant, masked to 16 bits, and it must work
            // out to 0 or 1 to fit both arrays.
            val keyPart1 = (i xor webOfTimeSalt xor 0x20ae) and 0xffff
            // Decoding runs at most once per slot; later calls return the cached string.
            if (decryptedCache[keyPart1] == null) {
                // The !! throws NullPointerException if loadStrings never filled this slot.
                val chars = encryptedStrings[keyPart1]!!.toCharArray()
                // The low byte of the entry's first char picks a starting offset from this 256-way
                // table. The offset is subtracted from both key seeds.
                val start = when (chars[0].code and 0xff) {
                    0 -> 107
                    1 -> 206
                    2 -> 2
                    3 -> 185
                    4 -> 72
                    5 -> 167
                    6 -> 138
                    7 -> 202
                    8 -> 118
                    9 -> 241
                    10 -> 81
                    11 -> 111
                    12 -> 100
                    13 -> 212
                    14 -> 187
                    15 -> 83
                    16 -> 20
                    17 -> 74
                    18 -> 168
                    19 -> 249
                    20 -> 226
                    21 -> 203
                    22 -> 88
                    23 -> 199
                    24 -> 211
                    25 -> 15
                    26 -> 230
                    27 -> 119
                    28 -> 30
                    29 -> 33
                    30 -> 240
                    31 -> 246
                    32 -> 10
                    33 -> 91
                    34 -> 14
                    35 -> 132
                    36 -> 54
                    37 -> 153
                    38 -> 61
                    39 -> 35
                    40 -> 25
                    41 -> 152
                    42 -> 178
                    43 -> 209
                    44 -> 0
                    45 -> 36
                    46 -> 11
                    47 -> 248
                    48 -> 49
                    49 -> 17
                    50 -> 186
                    51 -> 183
                    52 -> 110
                    53 -> 53
                    54 -> 1
                    55 -> 176
                    56 -> 95
                    57 -> 188
                    58 -> 121
                    59 -> 40
                    60 -> 222
                    61 -> 98
                    62 -> 130
                    63 -> 59
                    64 -> 214
                    65 -> 29
                    66 -> 90
                    67 -> 127
                    68 -> 255
                    69 -> 82
                    70 -> 133
                    71 -> 9
                    72 -> 174
                    73 -> 85
                    74 -> 45
                    75 -> 253
                    76 -> 235
                    77 -> 177
                    78 -> 250
                    79 -> 73
                    80 -> 150
                    81 -> 129
                    82 -> 109
                    83 -> 42
                    84 -> 134
                    85 -> 164
                    86 -> 32
                    87 -> 193
                    88 -> 63
                    89 -> 18
                    90 -> 181
                    91 -> 24
                    92 -> 64
                    93 -> 41
                    94 -> 70
                    95 -> 217
                    96 -> 96
                    97 -> 207
                    98 -> 247
                    99 -> 92
                    100 -> 124
                    101 -> 128
                    102 -> 142
                    103 -> 28
                    104 -> 60
                    105 -> 184
                    106 -> 238
                    107 -> 159
                    108 -> 195
                    109 -> 117
                    110 -> 237
                    111 -> 165
                    112 -> 252
                    113 -> 79
                    114 -> 48
                    115 -> 210
                    116 -> 201
                    117 -> 76
                    118 -> 3
                    119 -> 31
                    120 -> 67
                    121 -> 97
                    122 -> 149
                    123 -> 37
                    124 -> 151
                    125 -> 172
                    126 -> 39
                    127 -> 148
                    128 -> 101
                    129 -> 175
                    130 -> 219
                    131 -> 120
                    132 -> 160
                    133 -> 163
                    134 -> 220
                    135 -> 190
                    136 -> 56
                    137 -> 105
                    138 -> 51
                    139 -> 44
                    140 -> 204
                    141 -> 173
                    142 -> 197
                    143 -> 157
                    144 -> 221
                    145 -> 198
                    146 -> 103
                    147 -> 189
                    148 -> 19
                    149 -> 239
                    150 -> 34
                    151 -> 254
                    152 -> 93
                    153 -> 224
                    154 -> 169
                    155 -> 5
                    156 -> 228
                    157 -> 233
                    158 -> 115
                    159 -> 122
                    160 -> 58
                    161 -> 7
                    162 -> 139
                    163 -> 27
                    164 -> 46
                    165 -> 191
                    166 -> 140
                    167 -> 245
                    168 -> 218
                    169 -> 77
                    170 -> 180
                    171 -> 171
                    172 -> 232
                    173 -> 156
                    174 -> 205
                    175 -> 161
                    176 -> 229
                    177 -> 89
                    178 -> 242
                    179 -> 52
                    180 -> 158
                    181 -> 244
                    182 -> 179
                    183 -> 170
                    184 -> 231
                    185 -> 86
                    186 -> 225
                    187 -> 65
                    188 -> 236
                    189 -> 154
                    190 -> 194
                    191 -> 47
                    192 -> 208
                    193 -> 147
                    194 -> 71
                    195 -> 26
                    196 -> 66
                    197 -> 57
                    198 -> 99
                    199 -> 144
                    200 -> 136
                    201 -> 182
                    202 -> 114
                    203 -> 125
                    204 -> 12
                    205 -> 251
                    206 -> 137
                    207 -> 102
                    208 -> 213
                    209 -> 112
                    210 -> 87
                    211 -> 13
                    212 -> 21
                    213 -> 78
                    214 -> 106
                    215 -> 155
                    216 -> 108
                    217 -> 4
                    218 -> 131
                    219 -> 62
                    220 -> 16
                    221 -> 55
                    222 -> 145
                    223 -> 38
                    224 -> 8
                    225 -> 84
                    226 -> 68
                    227 -> 75
                    228 -> 22
                    229 -> 6
                    230 -> 192
                    231 -> 69
                    232 -> 243
                    233 -> 200
                    234 -> 216
                    235 -> 116
                    236 -> 135
                    237 -> 50
                    238 -> 113
                    239 -> 162
                    240 -> 196
                    241 -> 126
                    242 -> 227
                    243 -> 234
                    244 -> 43
                    245 -> 143
                    246 -> 166
                    247 -> 80
                    248 -> 94
                    249 -> 104
                    250 -> 141
                    251 -> 223
                    252 -> 215
                    253 -> 123
                    254 -> 23
                    else -> 146
                }
                // The low byte of keyMix seeds the even-index stream, and bits 8 to 15 seed the
                // odd-index stream.
                val keyMix = keyPart xor webOfTimeSalt
                // Subtraction can go negative. For example, a low byte of 10 with start 30 gives
                // -20, and adding 256 yields 236, which keeps the seed within 0..255.
                var lower = (keyMix and 0xff) - start
                if (lower < 0) {
                    lower += 256
                }
                // Masking to 16 bits before shifting leaves bits 8 to 15 as the second byte, which
                // is then offset the same way as lower.
                var upper = ((keyMix and 0xffff) ushr 8) - start
                if (upper < 0) {
                    upper += 256
                }
                // Even and odd positions use separate streams. After each char, its stream is
                // rotated right by 3 bits within a byte and XORed with the just-decoded char, so
                // each key depends on every earlier decoded char of the same parity. For example,
                // a seed of 1 rotates to 32.
                for (index in chars.indices) {
                    if (index % 2 == 0) {
                        chars[index] = (chars[index].code xor lower).toChar()
                        // chars[index] already holds the decoded value here, so the stream follows
                        // the decoded text and not the stored one.
                        lower = (((lower ushr 3) or (lower shl 5)) xor chars[index].code) and 0xff
                    } else {
                        chars[index] = (chars[index].code xor upper).toChar()
                        upper = (((upper ushr 3) or (upper shl 5)) xor chars[index].code) and 0xff
                    }
                }
                // Storing the interned result makes repeated lookups return the identical
                // instance.
                decryptedCache[keyPart1] = String(chars).intern()
            }
            // Never null here, because the branch above fills the slot whenever it was empty.
            return decryptedCache[keyPart1]!!
        }
    }
}
