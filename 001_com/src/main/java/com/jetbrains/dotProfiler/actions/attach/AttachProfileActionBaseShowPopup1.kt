/*
 * Collects the processes that can be attached to, wraps each one as a ProcessEntry linked to its
 * profiling configuration by id, and hands the list to showPopupUi on the UI context. When native
 * processes are shown, the list is reordered so native ones come first, and the first entry of
 * each group gets a labelled separator. The separator labels are bundle keys kept masked in the
 * companion object. Its init block unmasks a packed blob into encryptedStrings once, when the
 * class loads. decodeString then unmasks a chosen slot with a second key stream on first use and
 * caches the result.
 */
package com.jetbrains.dotProfiler.actions.attach

import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.withUiContext
import com.intellij.openapi.ui.popup.ListSeparator
import com.intellij.ui.components.JBCheckBox
import com.jetbrains.dotTrace.DotTraceBundle
import com.jetbrains.rd.ui.bedsl.extensions.valueOrEmpty
import com.jetbrains.rider.model.dotProfilingConfigurationsHost
import com.jetbrains.rider.projectView.solution
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the inputs for one popup. showNative decides both which processes getProcessesForAttach
 * returns and whether the list is grouped with separators.
 */
internal class AttachProfileActionBaseShowPopup1 (
  private val project: Project,
  private val attachProfileActionBase: AttachProfileActionBase,
  private val showNative: Boolean,
  private val showNativeCheckbox: JBCheckBox
) {

  suspend operator fun invoke(scope: CoroutineScope) {
    val configurationViews = project.solution.dotProfilingConfigurationsHost.allAttachConfigurations.valueOrEmpty()
    // Keyed by configuration id so each ProcessEntry can find its configuration. If two views
    // share an id, associateBy keeps the last one.
    val configMap = configurationViews.associateBy { it.id }
    val processEntries = attachProfileActionBase.getProcessesForAttach(project, showNative)
      .map { ProcessEntry(it, project, configMap) }

    val shownEntries = if (showNative) {
      // Native processes first; the first entry of each group carries that group's separator
      val sortedEntries = processEntries.sortedByDescending { it.isNative }
      // firstOrNull yields null when a group is empty, so that group gets no separator and the
      // assignment is skipped.
      sortedEntries.firstOrNull { it.isNative }?.separatorAbove = ListSeparator(DotTraceBundle.message(decodeString(-146207742, 146209855, stringKey)))
      sortedEntries.firstOrNull { !it.isNative }?.separatorAbove = ListSeparator(DotTraceBundle.message(decodeString(-146207741, -146191745, stringKey)))
      sortedEntries
    } else {
      processEntries
    }

    // The entries are prepared in the caller's context, and only the popup construction runs in
    // the UI context.
    withUiContext { showPopupUi(shownEntries, project, showNativeCheckbox) }
  }

  private companion object {
    private val encryptedStrings: Array<String?>
    /**
     * One cache cell per masked string, filled lazily by decodeString.
     */
    private val decodedStrings = arrayOfNulls<String>(3)
    /**
     * toInt keeps only the low 32 bits of the Long. The value feeds both the slot index and the
     * key stream in decodeString.
     */
    private val stringKey = 5673505607198L.toInt()

    init {
      // The blob holds XOR-masked chunks; every chunk after the first is preceded by its length
      val blob = ""
      val strings = arrayOfNulls<String>(3)
      var count = 0
      var chunkLength = '\''.code
      var position = -1
      while (true) {
        // Steps past the length character. For the first chunk, position goes from -1 to 0 because
        // that chunk has no length prefix.
        position++
        val chars = blob.substring(position, position + chunkLength).toCharArray()
        for (index in chars.indices) {
          // Each character is XORed with 51 combined with a mask that repeats every seven
          // positions, so the same character masks differently at different positions.
          val mask = when (index % 7) {
            0 -> 41
            1 -> 66
            2 -> 38
            3 -> 80
            4 -> 37
            5 -> 55
            else -> 57
          }
          chars[index] = (chars[index].code xor (51 xor mask)).toChar()
        }
        strings[count++] = String(chars).intern()
        position += chunkLength
        if (position >= blob.length) break
        // After the chunk, position sits on the next chunk's length character, which is read as
        // its char code.
        chunkLength = blob[position].code
      }
      encryptedStrings = strings
    }

    // Decodes a masked string once and caches it in its slot
    private fun decodeString(selector: Int, seed: Int, key: Int): String {
      // The selector and key combine into the array index, which must land in 0..2, the size of
      // both arrays.
      val slot = (selector xor key xor 0x421c) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The low byte of the first masked character picks an offset from the lookup table, and
        // that offset shifts both starting keys.
        val offset = substitutionOffset(chars[0].code and 0xff)
        val mixed = seed xor key
        var evenKey = (mixed and 0xff) - offset
        // Wraps the key back into 0..255. For example, a low byte of 10 with an offset of 30 gives
        // -20, which becomes 236.
        if (evenKey < 0) {
          evenKey += 256
        }
        // The odd key starts from the second byte of the mixed value, minus the same offset.
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        for (index in chars.indices) {
          if (index % 2 == 0) {
            chars[index] = (chars[index].code xor evenKey).toChar()
            // The key is rotated right by three within a byte and then XORed with the character
            // just unmasked, so each even position depends on all earlier even ones. For example,
            // key 1 rotates to 32 before the XOR.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[index].code) and 0xff
          } else {
            chars[index] = (chars[index].code xor oddKey).toChar()
            // Odd positions run their own chained key in the same way, independent of the even
            // chain.
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[index].code) and 0xff
          }
        }
        // Interned and stored, so later calls with the same slot return this String without
        // decoding again.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }

    /**
     * Maps each byte from 0 to 254 to an offset through a fixed table. Any other value, including
     * 255, falls through to the default.
     */
    private fun substitutionOffset(value: Int): Int = when (value) {
      0 -> 168
      1 -> 121
      2 -> 30
      3 -> 80
      4 -> 111
      5 -> 209
      6 -> 117
      7 -> 250
      8 -> 166
      9 -> 198
      10 -> 47
      11 -> 101
      12 -> 211
      13 -> 218
      14 -> 21
      15 -> 51
      16 -> 49
      17 -> 119
      18 -> 108
      19 -> 61
      20 -> 233
      21 -> 62
      22 -> 189
      23 -> 103
      24 -> 82
      25 -> 206
      26 -> 165
      27 -> 5
      28 -> 246
      29 -> 222
      30 -> 132
      31 -> 9
      32 -> 91
      33 -> 32
      34 -> 230
      35 -> 25
      36 -> 0
      37 -> 143
      38 -> 31
      39 -> 127
      40 -> 72
      41 -> 126
      42 -> 200
      43 -> 146
      44 -> 208
      45 -> 164
      46 -> 89
      47 -> 10
      48 -> 161
      49 -> 170
      50 -> 159
      51 -> 19
      52 -> 193
      53 -> 221
      54 -> 41
      55 -> 194
      56 -> 73
      57 -> 254
      58 -> 109
      59 -> 75
      60 -> 177
      61 -> 138
      62 -> 6
      63 -> 204
      64 -> 156
      65 -> 247
      66 -> 48
      67 -> 179
      68 -> 95
      69 -> 253
      70 -> 8
      71 -> 195
      72 -> 251
      73 -> 78
      74 -> 196
      75 -> 120
      76 -> 68
      77 -> 242
      78 -> 163
      79 -> 64
      80 -> 178
      81 -> 137
      82 -> 45
      83 -> 252
      84 -> 135
      85 -> 229
      86 -> 244
      87 -> 245
      88 -> 240
      89 -> 210
      90 -> 238
      91 -> 105
      92 -> 46
      93 -> 234
      94 -> 55
      95 -> 141
      96 -> 17
      97 -> 27
      98 -> 129
      99 -> 243
      100 -> 97
      101 -> 37
      102 -> 60
      103 -> 212
      104 -> 15
      105 -> 13
      106 -> 151
      107 -> 58
      108 -> 20
      109 -> 87
      110 -> 50
      111 -> 136
      112 -> 123
      113 -> 155
      114 -> 147
      115 -> 3
      116 -> 190
      117 -> 174
      118 -> 7
      119 -> 239
      120 -> 144
      121 -> 52
      122 -> 175
      123 -> 149
      124 -> 4
      125 -> 115
      126 -> 248
      127 -> 79
      128 -> 2
      129 -> 197
      130 -> 213
      131 -> 42
      132 -> 76
      133 -> 235
      134 -> 215
      135 -> 36
      136 -> 134
      137 -> 65
      138 -> 84
      139 -> 70
      140 -> 203
      141 -> 88
      142 -> 69
      143 -> 53
      144 -> 1
      145 -> 107
      146 -> 228
      147 -> 83
      148 -> 199
      149 -> 54
      150 -> 28
      151 -> 133
      152 -> 98
      153 -> 184
      154 -> 102
      155 -> 44
      156 -> 128
      157 -> 35
      158 -> 188
      159 -> 96
      160 -> 124
      161 -> 110
      162 -> 207
      163 -> 38
      164 -> 227
      165 -> 220
      166 -> 99
      167 -> 219
      168 -> 18
      169 -> 139
      170 -> 167
      171 -> 191
      172 -> 223
      173 -> 154
      174 -> 176
      175 -> 241
      176 -> 249
      177 -> 217
      178 -> 33
      179 -> 153
      180 -> 14
      181 -> 85
      182 -> 202
      183 -> 192
      184 -> 22
      185 -> 181
      186 -> 100
      187 -> 158
      188 -> 187
      189 -> 29
      190 -> 224
      191 -> 201
      192 -> 142
      193 -> 148
      194 -> 125
      195 -> 93
      196 -> 216
      197 -> 182
      198 -> 232
      199 -> 43
      200 -> 131
      201 -> 81
      202 -> 71
      203 -> 66
      204 -> 183
      205 -> 74
      206 -> 116
      207 -> 186
      208 -> 114
      209 -> 92
      210 -> 160
      211 -> 231
      212 -> 185
      213 -> 172
      214 -> 112
      215 -> 59
      216 -> 34
      217 -> 11
      218 -> 24
      219 -> 77
      220 -> 40
      221 -> 122
      222 -> 16
      223 -> 145
      224 -> 104
      225 -> 90
      226 -> 106
      227 -> 152
      228 -> 171
      229 -> 57
      230 -> 225
      231 -> 113
      232 -> 226
      233 -> 130
      234 -> 67
      235 -> 169
      236 -> 236
      237 -> 140
      238 -> 26
      239 -> 205
      240 -> 86
      241 -> 255
      242 -> 12
      243 -> 214
      244 -> 23
      245 -> 157
      246 -> 118
      247 -> 63
      248 -> 56
      249 -> 94
      250 -> 162
      251 -> 173
      252 -> 150
      253 -> 39
      254 -> 180
      else -> 237
    }
  }
}
