/*
 * Holds a fixed set of text values that are built once for each instance: a task prompt with the
 * snapshot path spliced into it, a system prompt, and tool and parameter names. Each field is
 * filled during construction by calling decryptString with three integers. That call picks an
 * entry of the companion's encodedStrings table, turns it into text and caches the result in
 * decodedStrings, so later lookups of the same entry from any instance reuse the stored string.
 * The getters only return the stored fields and do no further work.
 */
package com.jetbrains.dotTrace.ai.junie

/**
 * The constructor's snapshotPath is read only when building taskPrompt. No other field depends on
 * it.
 */
class Prompts(private val snapshotPath: String) {
    /**
     * Both calls pass the same salt but differ in the first argument, so they pick different table
     * entries. The result is the first entry, then the path unchanged, then the second entry, with
     * no separator added.
     */
    private val taskPrompt: String = decryptString(874105830 - 58518, 873974760 + 60336, 15052986326906L.toInt()) + snapshotPath + decryptString(874105830 - 58515, 874105830 - 61400, 15052986326906L.toInt())
    /**
     * Every field passes the same salt. Only key and seed vary: key chooses the table slot, and
     * seed sets the two starting states of the decoding.
     */
    private val dotTraceSnapshotTool: String = decryptString(874105830 - 58516, -874105830 + 60942, 15052986326906L.toInt())
    private val dotTraceSnapshotParam: String = decryptString(874105830 - 58513, -873974760 - 46660, 15052986326906L.toInt())
    private val dotTraceSubtreeTool: String = decryptString(874105830 - 58514, -874105830 + 64377, 15052986326906L.toInt())
    private val dotTraceSubtreeParam: String = decryptString(874105830 - 58511, -874105830 + 60053, 15052986326906L.toInt())
    private val dotTraceSourceTool: String = decryptString(874105830 - 58512, -874105830 + 52478, 15052986326906L.toInt())
    private val dotTraceSourceParam: String = decryptString(874105830 - 58509, -874105830 + 61772, 15052986326906L.toInt())
    private val answerTool: String = decryptString(874105830 - 58510, -873974760 - 59641, 15052986326906L.toInt())
    private val answerParam: String = decryptString(874105830 - 58507, 873974760 + 53022, 15052986326906L.toInt())
    private val systemPrompt: String = decryptString(874105830 - 58508, 874105830 - 56074, 15052986326906L.toInt())

    /**
     * Returns the value computed at construction, so repeated calls give the same String instance.
     */
    fun getTaskPrompt(): String {
        return taskPrompt
    }

    fun getDotTraceSnapshotTool(): String {
        return dotTraceSnapshotTool
    }

    fun getDotTraceSnapshotParam(): String {
        return dotTraceSnapshotParam
    }

    fun getDotTraceSubtreeTool(): String {
        return dotTraceSubtreeTool
    }

    fun getDotTraceSubtreeParam(): String {
        return dotTraceSubtreeParam
    }

    fun getDotTraceSourceTool(): String {
        return dotTraceSourceTool
    }

    fun getDotTraceSourceParam(): String {
        return dotTraceSourceParam
    }

    fun getAnswerTool(): String {
        return answerTool
    }

    fun getAnswerParam(): String {
        return answerParam
    }

    fun getSystemPrompt(): String {
        return systemPrompt
    }

    // Decodes an entry of the encoded string table and caches the result.
    private fun decryptString(key: Int, seed: Int, salt: Int): String {
        // Only key and salt choose the slot, and seed plays no part in it. The mask keeps the
        // index within 0 to 65535, but the slot must still exist in encodedStrings, or the array
        // access below throws.
        val index = (key xor salt xor -2005) and 0xFFFF
        // A null slot means this entry has not been decoded yet. Once the slot is filled, it is
        // returned directly without touching encodedStrings again. The cache lives in the
        // companion, so every Prompts instance shares it.
        if (decodedStrings[index] == null) {
            // Works on a fresh char array, so the stored encoded string is left as it is. An empty
            // entry makes the stringData[0] read below throw.
            val stringData = encodedStrings[index].toCharArray()
            val k: Int
            // The low byte of the first encoded char picks k from a fixed 256-way table. Because
            // that value is masked to 0..255, the else branch is reached only for 255.
            when (stringData[0].code and 0xFF) {
                0 -> k = 24
                1 -> k = 50
                2 -> k = 85
                3 -> k = 219
                4 -> k = 148
                5 -> k = 171
                6 -> k = 247
                7 -> k = 75
                8 -> k = 101
                9 -> k = 1
                10 -> k = 144
                11 -> k = 96
                12 -> k = 55
                13 -> k = 13
                14 -> k = 143
                15 -> k = 203
                16 -> k = 167
                17 -> k = 49
                18 -> k = 43
                19 -> k = 119
                20 -> k = 71
                21 -> k = 60
                22 -> k = 237
                23 -> k = 166
                24 -> k = 139
                25 -> k = 91
                26 -> k = 20
                27 -> k = 76
                28 -> k = 0
                29 -> k = 115
                30 -> k = 64
                31 -> k = 90
                32 -> k = 97
                33 -> k = 40
                34 -> k = 202
                35 -> k = 156
                36 -> k = 98
                37 -> k = 130
                38 -> k = 185
                39 -> k = 67
                40 -> k = 11
                41 -> k = 62
                42 -> k = 255
                43 -> k = 31
                44 -> k = 122
                45 -> k = 127
                46 -> k = 25
                47 -> k = 87
                48 -> k = 218
                49 -> k = 6
                50 -> k = 231
                51 -> k = 250
                52 -> k = 61
                53 -> k = 56
                54 -> k = 74
                55 -> k = 51
                56 -> k = 33
                57 -> k = 14
                58 -> k = 162
                59 -> k = 205
                60 -> k = 88
                61 -> k = 70
                62 -> k = 227
                63 -> k = 110
                64 -> k = 53
                65 -> k = 158
                66 -> k = 29
                67 -> k = 195
                68 -> k = 99
                69 -> k = 106
                70 -> k = 173
                71 -> k = 15
                72 -> k = 161
                73 -> k = 136
                74 -> k = 222
                75 -> k = 92
                76 -> k = 164
                77 -> k = 230
                78 -> k = 34
                79 -> k = 95
                80 -> k = 2
                81 -> k = 133
                82 -> k = 163
                83 -> k = 179
                84 -> k = 82
                85 -> k = 215
                86 -> k = 8
                87 -> k = 35
                88 -> k = 226
                89 -> k = 47
                90 -> k = 223
                91 -> k = 189
                92 -> k = 109
                93 -> k = 117
                94 -> k = 45
                95 -> k = 140
                96 -> k = 86
                97 -> k = 196
                98 -> k = 12
                99 -> k = 114
                100 -> k = 102
                101 -> k = 197
                102 -> k = 194
                103 -> k = 32
                104 -> k = 243
                105 -> k = 113
                106 -> k = 36
                107 -> k = 251
                108 -> k = 5
                109 -> k = 254
                110 -> k = 180
                111 -> k = 94
                112 -> k = 121
                113 -> k = 146
                114 -> k = 54
                115 -> k = 125
                116 -> k = 93
                117 -> k = 253
                118 -> k = 200
                119 -> k = 170
                120 -> k = 190
                121 -> k = 69
                122 -> k = 118
                123 -> k = 252
                124 -> k = 207
                125 -> k = 236
                126 -> k = 212
                127 -> k = 134
                128 -> k = 150
                129 -> k = 214
                130 -> k = 7
                131 -> k = 184
                132 -> k = 183
                133 -> k = 220
                134 -> k = 73
                135 -> k = 186
                136 -> k = 172
                137 -> k = 120
                138 -> k = 152
                139 -> k = 234
                140 -> k = 72
                141 -> k = 216
                142 -> k = 80
                143 -> k = 100
                144 -> k = 182
                145 -> k = 165
                146 -> k = 38
                147 -> k = 159
                148 -> k = 210
                149 -> k = 105
                150 -> k = 241
                151 -> k = 39
                152 -> k = 48
                153 -> k = 10
                154 -> k = 131
                155 -> k = 103
                156 -> k = 147
                157 -> k = 209
                158 -> k = 46
                159 -> k = 22
                160 -> k = 84
                161 -> k = 145
                162 -> k = 174
                163 -> k = 240
                164 -> k = 83
                165 -> k = 137
                166 -> k = 157
                167 -> k = 153
                168 -> k = 37
                169 -> k = 42
                170 -> k = 16
                171 -> k = 245
                172 -> k = 123
                173 -> k = 221
                174 -> k = 175
                175 -> k = 68
                176 -> k = 151
                177 -> k = 178
                178 -> k = 229
                179 -> k = 204
                180 -> k = 141
                181 -> k = 217
                182 -> k = 138
                183 -> k = 224
                184 -> k = 169
                185 -> k = 198
                186 -> k = 239
                187 -> k = 126
                188 -> k = 9
                189 -> k = 124
                190 -> k = 128
                191 -> k = 206
                192 -> k = 191
                193 -> k = 23
                194 -> k = 26
                195 -> k = 135
                196 -> k = 244
                197 -> k = 176
                198 -> k = 30
                199 -> k = 233
                200 -> k = 66
                201 -> k = 181
                202 -> k = 81
                203 -> k = 201
                204 -> k = 177
                205 -> k = 107
                206 -> k = 112
                207 -> k = 235
                208 -> k = 19
                209 -> k = 41
                210 -> k = 44
                211 -> k = 242
                212 -> k = 89
                213 -> k = 28
                214 -> k = 249
                215 -> k = 155
                216 -> k = 57
                217 -> k = 188
                218 -> k = 104
                219 -> k = 248
                220 -> k = 187
                221 -> k = 208
                222 -> k = 238
                223 -> k = 199
                224 -> k = 213
                225 -> k = 154
                226 -> k = 17
                227 -> k = 228
                228 -> k = 108
                229 -> k = 129
                230 -> k = 18
                231 -> k = 65
                232 -> k = 59
                233 -> k = 225
                234 -> k = 52
                235 -> k = 27
                236 -> k = 4
                237 -> k = 149
                238 -> k = 58
                239 -> k = 21
                240 -> k = 3
                241 -> k = 246
                242 -> k = 116
                243 -> k = 232
                244 -> k = 193
                245 -> k = 211
                246 -> k = 63
                247 -> k = 111
                248 -> k = 160
                249 -> k = 168
                250 -> k = 142
                251 -> k = 77
                252 -> k = 132
                253 -> k = 192
                254 -> k = 79
                else -> k = 78
            }
            val l = k
            // j starts as the low byte of seed xor salt minus k, wrapped into 0..255. For example,
            // if seed xor salt were 0x1234 and k were 0x20, j would be 0x34 - 0x20 = 0x14, which
            // needs no wrap.
            var j = ((seed xor salt) and 0xFF) - l
            if (j < 0) {
                j += 256
            }
            // Infix operators here apply left to right, so this is ((seed xor salt) and 0xFFFF)
            // ushr 8, which is the second byte, minus k. With the same example, 0x12 - 0x20 = -14,
            // which the wrap below turns into 242.
            var j2 = ((seed xor salt and 0xFFFF ushr 8) - l)
            if (j2 < 0) {
                j2 += 256
            }
            var i = 0
            // Chars at even positions are XORed with j and chars at odd positions with j2, so the
            // two states advance independently. The first char is decoded too, even though it also
            // picked k.
            while (i < stringData.size) {
                if (i % 2 == 0) {
                    stringData[i] = (stringData[i].code xor j).toChar()
                    // Read left to right, this ORs j ushr 3 with j shl 5, XORs in the just-decoded
                    // char and keeps the low 8 bits, so each next value depends on the text
                    // decoded so far. For example, j = 0x14 gives 0x02 or 0x280 = 0x282; XOR with
                    // a decoded 'A' (0x41) gives 0x2C3, and masking leaves 0xC3.
                    j = j ushr 3 or (j shl 5) xor stringData[i].code and 0xFF
                } else {
                    stringData[i] = (stringData[i].code xor j2).toChar()
                    // Applies the same update to the odd-position state j2, fed by the char just
                    // decoded at this odd index.
                    j2 = j2 ushr 3 or (j2 shl 5) xor stringData[i].code and 0xFF
                }
                i++
            }
            // intern() returns the JVM's pooled instance for this text, so equal decoded strings
            // share one String object.
            decodedStrings[index] = String(stringData).intern()
        }
        // The non-null assertion holds because the slot was either set already or just assigned
        // above, and the only write stores a non-null string.
        return decodedStrings[index]!!
    }

    companion object {
        /**
         * Both tables live in the companion, so every instance reads and fills the same arrays.
         */
        private val encodedStrings = arrayOf<String>()
        /**
         * Sized from encodedStrings, so any index that is valid for an encoded entry also has a
         * matching cache slot. Every slot starts as null.
         */
        private val decodedStrings = arrayOfNulls<String>(encodedStrings.size)
    }
}
