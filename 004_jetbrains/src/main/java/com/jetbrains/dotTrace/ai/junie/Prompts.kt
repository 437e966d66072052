/*
 * Builds a fixed set of text values when a Prompts object is constructed, and splices the given
 * snapshot path into one of them. Each value comes from decryptString, which turns a seed into a
 * slot of a twelve-entry table and XOR-decodes that slot with two running one-byte keys. The key
 * setup depends on a salt and on the entry's own first character. The decoded strings are cached
 * in the companion object, so every instance shares them and each slot is decoded at most once per
 * process. Only taskPrompt differs between instances.
 */
package com.jetbrains.dotTrace.ai.junie

/**
 * snapshotPath is read only in init, when taskPrompt is built; the class keeps no other use of it
 * after construction.
 */
class Prompts(private val snapshotPath: String) {
    /**
     * taskPrompt is two decoded entries with snapshotPath between them, joined by plain
     * concatenation with no separator added here.
     */
    val taskPrompt: String
    val dotTraceSnapshotTool: String
    val dotTraceSnapshotParam: String
    val dotTraceSubtreeTool: String
    val dotTraceSubtreeParam: String
    val dotTraceSourceTool: String
    val dotTraceSourceParam: String
    val answerTool: String
    val answerParam: String
    val systemPrompt: String

    init {
        // toInt keeps only the low 32 bits of the Long. Every call below gets this same key, so
        // changing it would move every table index and every starting key at once.
        val key = 59485806173053L.toInt()
        // In each call the first argument picks the table slot and the second sets the starting
        // XOR keys. Because the cache is keyed by slot alone, a later call that reaches an already
        // decoded slot gets the cached text even if its salt differs.
        taskPrompt = decryptString(509123656, 509140751, key) + snapshotPath +
            decryptString(509123659, 509140860, key)
        dotTraceSnapshotTool = decryptString(509123658, -509133564, key)
        dotTraceSnapshotParam = decryptString(509123661, 509117968, key)
        dotTraceSubtreeTool = decryptString(509123660, -509143198, key)
        dotTraceSubtreeParam = decryptString(509123663, 509123093, key)
        dotTraceSourceTool = decryptString(509123662, -509144512, key)
        dotTraceSourceParam = decryptString(509123649, -509121063, key)
        answerTool = decryptString(509123648, -509123112, key)
        answerParam = decryptString(509123651, 509138878, key)
        systemPrompt = decryptString(509123650, -509127759, key)
    }

    companion object {
        // Decodes an entry of the encoded string table once and caches the interned result.
        private fun decryptString(seed: Int, salt: Int, key: Int): String {
            // The XOR result is masked to 16 bits but is used directly as an array index. Any
            // value outside 0 to 11 makes the array access throw, so seeds must be paired with
            // this key to land inside the table.
            val index = (seed xor key xor 0x734) and 0xffff
            // A hit skips all decoding and returns the interned string stored by the first call
            // for this slot.
            if (decryptedStrings[index] == null) {
                val chars = encryptedStrings[index].toCharArray()
                // The low byte of the first character selects a shift between 0 and 255, and codes
                // not listed fall to the else branch. That first character is still decoded by the
                // loop below like every other one, so it stays part of the text.
                val shift = when (chars[0].code and 0xff) {
                    0 -> 169
                    1 -> 77
                    2 -> 53
                    3 -> 17
                    4 -> 220
                    5 -> 173
                    6 -> 193
                    7 -> 38
                    8 -> 124
                    9 -> 149
                    10 -> 233
                    11 -> 180
                    12 -> 228
                    13 -> 44
                    14 -> 129
                    15 -> 96
                    16 -> 154
                    17 -> 194
                    18 -> 188
                    19 -> 158
                    20 -> 255
                    21 -> 73
                    22 -> 119
                    23 -> 204
                    24 -> 64
                    25 -> 107
                    26 -> 113
                    27 -> 152
                    28 -> 28
                    29 -> 231
                    30 -> 116
                    31 -> 205
                    32 -> 214
                    33 -> 172
                    34 -> 15
                    35 -> 126
                    36 -> 78
                    37 -> 47
                    38 -> 92
                    39 -> 80
                    40 -> 26
                    41 -> 41
                    42 -> 219
                    43 -> 83
                    44 -> 222
                    45 -> 176
                    46 -> 118
                    47 -> 167
                    48 -> 1
                    49 -> 65
                    50 -> 110
                    51 -> 215
                    52 -> 203
                    53 -> 58
                    54 -> 141
                    55 -> 16
                    56 -> 4
                    57 -> 181
                    58 -> 120
                    59 -> 52
                    60 -> 246
                    61 -> 145
                    62 -> 8
                    63 -> 159
                    64 -> 79
                    65 -> 185
                    66 -> 242
                    67 -> 241
                    68 -> 148
                    69 -> 162
                    70 -> 183
                    71 -> 9
                    72 -> 133
                    73 -> 211
                    74 -> 75
                    75 -> 237
                    76 -> 88
                    77 -> 127
                    78 -> 29
                    79 -> 247
                    80 -> 226
                    81 -> 24
                    82 -> 140
                    83 -> 61
                    84 -> 187
                    85 -> 249
                    86 -> 108
                    87 -> 70
                    88 -> 155
                    89 -> 67
                    90 -> 111
                    91 -> 147
                    92 -> 37
                    93 -> 191
                    94 -> 69
                    95 -> 192
                    96 -> 239
                    97 -> 134
                    98 -> 7
                    99 -> 252
                    100 -> 27
                    101 -> 238
                    102 -> 209
                    103 -> 74
                    104 -> 144
                    105 -> 227
                    106 -> 236
                    107 -> 143
                    108 -> 21
                    109 -> 84
                    110 -> 33
                    111 -> 86
                    112 -> 195
                    113 -> 18
                    114 -> 177
                    115 -> 156
                    116 -> 217
                    117 -> 71
                    118 -> 189
                    119 -> 30
                    120 -> 163
                    121 -> 99
                    122 -> 20
                    123 -> 51
                    124 -> 243
                    125 -> 224
                    126 -> 131
                    127 -> 45
                    128 -> 202
                    129 -> 10
                    130 -> 85
                    131 -> 150
                    132 -> 46
                    133 -> 115
                    134 -> 5
                    135 -> 232
                    136 -> 109
                    137 -> 184
                    138 -> 171
                    139 -> 223
                    140 -> 213
                    141 -> 157
                    142 -> 244
                    143 -> 229
                    144 -> 175
                    145 -> 225
                    146 -> 56
                    147 -> 102
                    148 -> 168
                    149 -> 174
                    150 -> 39
                    151 -> 160
                    152 -> 13
                    153 -> 11
                    154 -> 253
                    155 -> 60
                    156 -> 161
                    157 -> 57
                    158 -> 151
                    159 -> 210
                    160 -> 198
                    161 -> 55
                    162 -> 207
                    163 -> 254
                    164 -> 216
                    165 -> 40
                    166 -> 31
                    167 -> 104
                    168 -> 245
                    169 -> 182
                    170 -> 235
                    171 -> 66
                    172 -> 165
                    173 -> 122
                    174 -> 137
                    175 -> 248
                    176 -> 95
                    177 -> 22
                    178 -> 128
                    179 -> 132
                    180 -> 121
                    181 -> 196
                    182 -> 12
                    183 -> 106
                    184 -> 32
                    185 -> 114
                    186 -> 35
                    187 -> 43
                    188 -> 76
                    189 -> 34
                    190 -> 100
                    191 -> 112
                    192 -> 200
                    193 -> 93
                    194 -> 105
                    195 -> 103
                    196 -> 164
                    197 -> 146
                    198 -> 59
                    199 -> 68
                    200 -> 6
                    201 -> 49
                    202 -> 208
                    203 -> 117
                    204 -> 101
                    205 -> 97
                    206 -> 36
                    207 -> 178
                    208 -> 250
                    209 -> 251
                    210 -> 23
                    211 -> 135
                    212 -> 218
                    213 -> 91
                    214 -> 50
                    215 -> 87
                    216 -> 63
                    217 -> 48
                    218 -> 72
                    219 -> 62
                    220 -> 142
                    221 -> 2
                    222 -> 199
                    223 -> 186
                    224 -> 94
                    225 -> 89
                    226 -> 19
                    227 -> 98
                    228 -> 81
                    229 -> 125
                    230 -> 3
                    231 -> 212
                    232 -> 139
                    233 -> 166
                    234 -> 201
                    235 -> 206
                    236 -> 190
                    237 -> 82
                    238 -> 138
                    239 -> 25
                    240 -> 179
                    241 -> 123
                    242 -> 42
                    243 -> 234
                    244 -> 14
                    245 -> 0
                    246 -> 153
                    247 -> 221
                    248 -> 197
                    249 -> 54
                    250 -> 136
                    251 -> 240
                    252 -> 90
                    253 -> 170
                    254 -> 130
                    else -> 230
                }
                // The low byte of mixed seeds the key for even positions, and its second byte
                // seeds the key for odd positions.
                val mixed = salt xor key
                // Subtracting the shift can go negative, so 256 is added to wrap into 0 to 255.
                // For example, a low byte of 10 with a shift of 17 gives -7, which becomes 249.
                var evenKey = (mixed and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                // Masking to 16 bits before the unsigned shift isolates bits 8 to 15 as the second
                // key byte, which is then wrapped the same way.
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Characters at even and odd positions are decoded by two separate key streams
                // that interleave, and each stream advances only on its own positions.
                for (i in chars.indices) {
                    val c = chars[i]
                    if (i % 2 == 0) {
                        // Both keys stay within 0 to 255, so only the low 8 bits of each character
                        // code can change.
                        chars[i] = (c.code xor evenKey).toChar()
                        // The key is rotated right by 3 within 8 bits and then mixed with the
                        // character just decoded. For example, 249 (11111001) rotates to 63
                        // (00111111) before the XOR. Because of this chaining, each output depends
                        // on every earlier output of the same parity, so decoding must run forward
                        // from index 0.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        // The same step as on even positions, but driven by oddKey, so the two
                        // streams never affect each other.
                        chars[i] = (c.code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // The slot is filled only after the whole array is decoded. Interning lets equal
                // texts share one String instance.
                decryptedStrings[index] = String(chars).intern()
            }
            // The slot was either found non-null above or filled just before this line, so the
            // non-null assertion holds on both paths.
            return decryptedStrings[index]!!
        }

        // The string table (indices 1 to 11); its entries are not in the files.
        private val encryptedStrings: Array<String> = Array(12) { "" }
        /**
         * This cache lines up index for index with encryptedStrings and starts with every slot
         * null. It lives in the companion object, so it is shared by every Prompts instance for
         * the life of the class.
         */
        private val decryptedStrings = arrayOfNulls<String>(12)
    }
}
