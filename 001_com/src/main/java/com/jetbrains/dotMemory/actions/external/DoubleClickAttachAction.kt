/*
 * Attaches memory profiling to the process selected in an external tool window when the action
 * fires. actionPerformed checks for full profiling integration and a selected PID. It then hands a
 * deferred attach closure, plus two bundle messages whose keys come from decodeString, to
 * stopCurrentSessionAndAttach. The closure runs launchAttachProfiling, which fetches process info
 * in a background coroutine tied to processLifetime and attaches on the UI context only if stored
 * memory attach configurations exist. The companion object fills its encoded table once at class
 * load and caches each decoded key on first use.
 */
package com.jetbrains.dotMemory.actions.external

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.launchLongBackground
import com.intellij.openapi.rd.util.withUiContext
import com.jetbrains.dotCommon.externalAppToolWindow.actions.BaseRemoteAction
import com.jetbrains.dotMemory.DotMemoryBundle
import com.jetbrains.dotProfiler.IntegrationLevel
import com.jetbrains.dotProfiler.RiderDotProfilingService
import com.jetbrains.dotProfiler.stopCurrentSessionAndAttach
import com.jetbrains.dotTrace.utils.toProcessConfiguration
import com.jetbrains.rd.ide.model.DotMemoryRiderModel
import com.jetbrains.rd.ui.bedsl.extensions.valueOrEmpty
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rider.model.dotProfilingConfigurationsHost
import com.jetbrains.rider.projectView.solution
import java.util.UUID

@Suppress("unused")
class DoubleClickAttachAction : BaseRemoteAction<DotMemoryRiderModel>() {

    companion object {
        /**
         * Filled once by the init block and indexed by the slot that decodeString computes.
         */
        private val encodedStrings: Array<String?>
        /**
         * Same size as encodedStrings; each slot stays null until decodeString first decodes it,
         * so every entry is decoded at most once.
         */
        private val decodedStrings: Array<String?>

        // Splits the two packed blocks into length-prefixed chunks and unmasks each chunk.
        init {
            // Holds six entries, so a seventh chunk would throw at the assignment below.
            val strings = arrayOfNulls<String>(6)
            var count = 0
            var data = ""
            var chunkLength = 8
            var pos = -1
            var key = 92
            var secondBlock = false
            // Each pass consumes one chunk; the loop ends only after the second block runs out.
            while (true) {
                pos++
                val chars = data.substring(pos, pos + chunkLength).toCharArray()
                var j = 0
                do {
                    // The mask repeats every seven positions within a chunk and is combined with
                    // the block's key, so the same position is unmasked differently in each block.
                    val mask = when (j % 7) {
                        0 -> 106; 1 -> 46; 2 -> 126; 3 -> 3; 4 -> 84; 5 -> 19
                        else -> 109
                    }
                    // XOR undoes itself, so applying key xor mask reverses the same masking.
                    chars[j] = (chars[j].code xor (key xor mask)).toChar()
                    j++
                } while (j < chars.size)
                strings[count++] = String(chars).intern()
                pos += chunkLength
                // More data remains, so the char at pos holds the next chunk's length.
                if (pos < data.length) {
                    chunkLength = data[pos].code
                    continue
                }
                // When the first block ends, state is reset for the second block with its own
                // starting length ('$' is 36) and key.
                if (secondBlock) break
                data = ""
                chunkLength = '$'.code
                pos = -1
                key = 90
                secondBlock = true
            }
            // Both vals are assigned after the loop because an init block must definitely assign
            // them.
            encodedStrings = strings
            decodedStrings = arrayOfNulls(6)
        }

        /**
         * Returns the cached string for the slot derived from index and salt, decoding it on first
         * request. Even and odd positions are unmasked by two separate 8-bit running keys, both
         * seeded from seed xor salt minus a shift picked by the first char.
         */
        private fun decodeString(index: Int, seed: Int, salt: Int): String {
            // The mask keeps only 16 bits, and the result must fall in 0..5 or the array access
            // throws; for example index 5 with salt 0 gives 0xce8, which is out of range.
            val slot = (index xor salt xor 0xced) and 0xffff

            if (decodedStrings[slot] == null) {

                val chars = encodedStrings[slot]!!.toCharArray()

                // The low byte of the first char selects the shift; 0..254 are listed, so else
                // covers only 255.
                val shift = when (chars[0].code and 0xff) {

                    0 -> 222; 1 -> 47; 2 -> 26; 3 -> 27; 4 -> 251; 5 -> 70
                    6 -> 199; 7 -> 151; 8 -> 13; 9 -> 164; 10 -> 93; 11 -> 38
                    12 -> 31; 13 -> 207; 14 -> 59; 15 -> 156; 16 -> 179; 17 -> 116
                    18 -> 4; 19 -> 249; 20 -> 149; 21 -> 125; 22 -> 61; 23 -> 237
                    24 -> 32; 25 -> 178; 26 -> 28; 27 -> 240; 28 -> 71; 29 -> 107
                    30 -> 224; 31 -> 143; 32 -> 141; 33 -> 95; 34 -> 57; 35 -> 162
                    36 -> 150; 37 -> 0; 38 -> 208; 39 -> 117; 40 -> 204; 41 -> 76
                    42 -> 147; 43 -> 145; 44 -> 176; 45 -> 55; 46 -> 25; 47 -> 83
                    48 -> 79; 49 -> 73; 50 -> 153; 51 -> 67; 52 -> 192; 53 -> 157
                    54 -> 235; 55 -> 106; 56 -> 89; 57 -> 99; 58 -> 84; 59 -> 91
                    60 -> 68; 61 -> 210; 62 -> 104; 63 -> 130; 64 -> 112; 65 -> 182
                    66 -> 92; 67 -> 22; 68 -> 128; 69 -> 194; 70 -> 114; 71 -> 138
                    72 -> 148; 73 -> 155; 74 -> 171; 75 -> 134; 76 -> 219; 77 -> 226
                    78 -> 16; 79 -> 56; 80 -> 201; 81 -> 168; 82 -> 62; 83 -> 209
                    84 -> 196; 85 -> 173; 86 -> 220; 87 -> 193; 88 -> 44; 89 -> 74
                    90 -> 75; 91 -> 109; 92 -> 8; 93 -> 82; 94 -> 48; 95 -> 46
                    96 -> 30; 97 -> 98; 98 -> 217; 99 -> 180; 100 -> 37; 101 -> 53
                    102 -> 3; 103 -> 51; 104 -> 15; 105 -> 250; 106 -> 142; 107 -> 64
                    108 -> 242; 109 -> 188; 110 -> 118; 111 -> 5; 112 -> 45; 113 -> 121
                    114 -> 174; 115 -> 124; 116 -> 248; 117 -> 115; 118 -> 189; 119 -> 86
                    120 -> 246; 121 -> 205; 122 -> 166; 123 -> 119; 124 -> 34; 125 -> 140
                    126 -> 146; 127 -> 238; 128 -> 17; 129 -> 213; 130 -> 170; 131 -> 54
                    132 -> 49; 133 -> 87; 134 -> 36; 135 -> 221; 136 -> 2; 137 -> 195
                    138 -> 90; 139 -> 10; 140 -> 29; 141 -> 197; 142 -> 66; 143 -> 252
                    144 -> 241; 145 -> 111; 146 -> 239; 147 -> 102; 148 -> 19; 149 -> 225
                    150 -> 24; 151 -> 110; 152 -> 65; 153 -> 230; 154 -> 198; 155 -> 81
                    156 -> 212; 157 -> 42; 158 -> 72; 159 -> 39; 160 -> 6; 161 -> 185
                    162 -> 216; 163 -> 78; 164 -> 40; 165 -> 105; 166 -> 202; 167 -> 11
                    168 -> 228; 169 -> 12; 170 -> 1; 171 -> 232; 172 -> 63; 173 -> 58
                    174 -> 94; 175 -> 227; 176 -> 161; 177 -> 135; 178 -> 18; 179 -> 206
                    180 -> 234; 181 -> 41; 182 -> 184; 183 -> 211; 184 -> 9; 185 -> 80
                    186 -> 152; 187 -> 247; 188 -> 187; 189 -> 203; 190 -> 159; 191 -> 158
                    192 -> 7; 193 -> 126; 194 -> 77; 195 -> 186; 196 -> 127; 197 -> 33
                    198 -> 23; 199 -> 172; 200 -> 50; 201 -> 233; 202 -> 132; 203 -> 181
                    204 -> 129; 205 -> 244; 206 -> 163; 207 -> 190; 208 -> 183; 209 -> 133
                    210 -> 154; 211 -> 131; 212 -> 137; 213 -> 101; 214 -> 254; 215 -> 215
                    216 -> 123; 217 -> 103; 218 -> 165; 219 -> 236; 220 -> 20; 221 -> 255
                    222 -> 96; 223 -> 229; 224 -> 253; 225 -> 52; 226 -> 88; 227 -> 223
                    228 -> 191; 229 -> 139; 230 -> 21; 231 -> 122; 232 -> 218; 233 -> 243
                    234 -> 35; 235 -> 14; 236 -> 177; 237 -> 231; 238 -> 60; 239 -> 85
                    240 -> 214; 241 -> 160; 242 -> 245; 243 -> 120; 244 -> 144; 245 -> 169
                    246 -> 175; 247 -> 167; 248 -> 136; 249 -> 113; 250 -> 100; 251 -> 97
                    252 -> 200; 253 -> 43; 254 -> 69
                    else ->  108
                }

                // The low byte of seed xor salt minus the shift is wrapped into 0..255; for
                // example a byte of 10 with shift 47 gives -37, then 219.
                var evenKey = ((seed xor salt) and 0xff) - shift

                if (evenKey < 0) {
                    evenKey += 256
                }

                // The odd-position key uses bits 8..15 of seed xor salt, wrapped the same way.
                var oddKey = (((seed xor salt) and 0xffff) ushr 0x8) - shift

                if (oddKey < 0) {
                    oddKey += 256
                }

                for (pos in chars.indices) {
                    if (pos % 0x2 == 0) {
                        val ch = chars[pos]
                        chars[pos] = (ch.code xor evenKey).toChar()
                        // For an 8-bit key, shl 5 or ushr 3, masked to 0xff, rotates left by five
                        // (128 becomes 16). XOR with the decoded char then makes each char depend
                        // on earlier ones in its stream.
                        evenKey = (evenKey shl 0x5 or (evenKey ushr 0x3) xor chars[pos].code) and 0xff
                    } else {
                        val ch = chars[pos]
                        chars[pos] = (ch.code xor oddKey).toChar()
                        oddKey = (oddKey shl 0x5 or (oddKey ushr 0x3) xor chars[pos].code) and 0xff
                    }
                }

                // Interning lets equal results share one instance before they are cached.
                decodedStrings[slot] = String(chars).intern()
            }
            return decodedStrings[slot]!!
        }
    }

    private fun launchAttachProfiling(pid: Int, processLifetime: Lifetime, project: Project) {
        // The coroutine runs off the UI thread and is cancelled when processLifetime ends.
        processLifetime.launchLongBackground {
            val processInfo =
                project.solution.dotProfilingConfigurationsHost.requestSingleProcess.startSuspending(processLifetime, pid) ?: return@launchLongBackground
            val processConfiguration = processInfo.toProcessConfiguration()
            val previousConfigurations =
                project.solution.dotProfilingConfigurationsHost.allMemoryAttachConfigurations.valueOrEmpty()
                    .associateBy { it.id }
            // With no stored configurations, nothing is attached.
            if (previousConfigurations.isNotEmpty()) {
                // attachToConfigurations is called on the UI context, not the background one.
                withUiContext {
                    attachToConfigurations(project, previousConfigurations, processConfiguration)
                }
            }
        }
    }

    override fun actionPerformed(
        e: AnActionEvent,
        windowId: UUID,
        model: DotMemoryRiderModel,
        project: Project,
        processLifetime: Lifetime
    ) {
        // Returns silently unless profiling integration is Full.
        if (RiderDotProfilingService.availability != IntegrationLevel.Full) return
        // With no selected process, the action does nothing.
        val pid = model.selectedProcessId.value ?: return

        // The attach is only wrapped here; stopCurrentSessionAndAttach decides whether and when it
        // runs.
        val attach = {
            launchAttachProfiling(pid, processLifetime, project)
        }

        // Both message keys are decoded with the same salt, so only index and seed choose the
        // slot.
        stopCurrentSessionAndAttach(
            DotMemoryBundle.message(decodeString(1124359589, 1124346251, 1124356428)),
            DotMemoryBundle.message(decodeString(1124359588, -1124336895, 1124356428)),
            project,
            processLifetime,
            attach
        )
    }
}
