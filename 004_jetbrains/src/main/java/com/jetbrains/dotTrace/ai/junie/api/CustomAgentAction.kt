/*
 * An agent tool action whose parameters, all of string type, come from a map of names to
 * descriptions. For one action name, matched against a decoded table entry, review and execute
 * read a single answer from the request: review rejects a blank answer with a message, and execute
 * returns the answer or a fallback text. For any other name, execute collects every declared
 * parameter and hands it to a callback from the settings provider, turning an exception into a
 * message. Literal texts live in an encoded table that is unpacked once when the class loads, and
 * each entry is decoded and cached on first use.
 */
package com.jetbrains.dotTrace.ai.junie.api

import com.intellij.ml.llm.matterhorn.agent.actions.ActionRequest
import com.intellij.ml.llm.matterhorn.agent.actions.BaseToolTextAgentAction
import com.intellij.ml.llm.matterhorn.agent.actions.SimpleActionRequest
import com.intellij.ml.llm.matterhorn.agent.actions.TextAgentActionParameter
import com.intellij.ml.llm.matterhorn.agent.actions.TextAgentActionParameterType
import com.intellij.ml.llm.matterhorn.agent.actions.ToolActionRequest
import com.intellij.ml.llm.matterhorn.agent.actions.tryGetNonEmptyStringValue
import com.intellij.ml.llm.matterhorn.agent.actions.tryGetStringValue
import com.intellij.ml.llm.matterhorn.agent.util.ExecutionAgentContext

/**
 * The keys of paramDescriptions are both the declared parameter names and the keys of the map
 * passed to the custom tool callback.
 */
public class CustomAgentAction(
    override val name: String,
    override val docstring: String,
    public val paramDescriptions: Map<String, String>,
    private val settings: JunieSettingsProvider,
) : BaseToolTextAgentAction() {
    /**
     * Each map entry becomes one STRING parameter in the map's iteration order, so {"path" to
     * "File to read"} yields one parameter named path.
     */
    override val parameters: List<TextAgentActionParameter> = paramDescriptions.map { (key, value) ->
        TextAgentActionParameter(key, TextAgentActionParameterType.STRING, value)
    }

    /**
     * A SimpleActionRequest passes its raw arguments through unchanged, while a ToolActionRequest
     * reads a single input whose key is a decoded table entry.
     */
    private suspend fun getAnswer(request: ActionRequest): String? {
        // The when has no else branch, so as an expression it compiles only because these two
        // subtypes cover every ActionRequest.
        return when (request) {
            is SimpleActionRequest -> {
                request.arguments
            }

            is ToolActionRequest -> {
                val inputs = getInputParams(request)
                tryGetStringValue(inputs[decryptString(1216460670 - 13092, 1216460670 - 256, 31311528055222L.toInt())])
            }
        }
    }

    /**
     * For a non-matching name, review defers to the base class. For the matching name, a null,
     * empty or whitespace-only answer returns CustomActionResolver's string form followed by a
     * decoded suffix, and a non-blank answer returns null.
     */
    override suspend fun reviewActionRequest(request: ActionRequest, context: ExecutionAgentContext): String? {
        val stringKey = 60511515741642L.toInt()
        return if (name != decryptString(-278523750 - -(-14454).toChar().code, -278523750 - -(-27056).toChar().code, stringKey)) {
            super.reviewActionRequest(request, context)
        } else {
            val answer = getAnswer(request)
            if (answer.isNullOrBlank()) {
                "$CustomActionResolver" + decryptString(-278523750 - -(-14453).toChar().code, 278523750 - (-31219).toChar().code, stringKey)
            } else null
        }
    }

    override suspend fun execute(request: ActionRequest, context: ExecutionAgentContext): String? {
        val stringKey = 100007502061101L.toInt()
        if (name == decryptString(-811454370 - -(-25746).toChar().code, 811454370 - (-13630).toChar().code, stringKey)) {
            val answer = getAnswer(request)
            // This uses isNullOrEmpty rather than review's isNullOrBlank, so a whitespace-only
            // answer is returned here as it is.
            return if (answer.isNullOrEmpty()) {
                decryptString(-811454370 - -(-25743).toChar().code, -811454370 - -(-17114).toChar().code, stringKey)
            } else answer
        }
        val inputs = getInputParams(request)
        // Every declared key is present in params, and a key whose value tryGetNonEmptyStringValue
        // gives as null maps to an empty string.
        val params = paramDescriptions.keys.associateWith { key -> tryGetNonEmptyStringValue(inputs[key]) ?: "" }
        return try {
            // The callback receives the request's name, not this action's name.
            settings.getCustomToolCallback().callCustomTool(request.name, params)
        } catch (e: Exception) {
            // The message joins a decoded prefix, the action name, a decoded separator and the
            // exception message, where a null message appears as the text null.
            decryptString(-811454370 - -(-25744).toChar().code, 811454370 - 27908, stringKey) + name +
                decryptString(-811454370 - -(-25749).toChar().code, -811454370 - -25632, stringKey) + e.message
        }
    }

    private companion object {
        /**
         * Seven keys, cycled by character position modulo 7 while the table is unpacked.
         */
        private val STRING_KEYS = intArrayOf(37, 14, 18, 75, 66, 106, 100)
        /**
         * There are 256 entries, indexed in decryptString by the low byte of an entry's first
         * character.
         */
        private val STRING_OFFSETS = intArrayOf(
            226, 45, 20, 58, 13, 173, 250, 118, 131, 1,
            88, 100, 135, 34, 158, 123, 174, 159, 176, 251,
            98, 105, 39, 29, 43, 37, 200, 161, 252, 140,
            119, 26, 36, 148, 14, 179, 87, 139, 255, 165,
            68, 95, 167, 183, 99, 2, 10, 203, 124, 18,
            103, 3, 249, 235, 42, 122, 147, 193, 106, 227,
            145, 104, 156, 28, 132, 67, 191, 242, 204, 223,
            79, 241, 214, 243, 94, 61, 225, 109, 246, 152,
            0, 240, 237, 232, 65, 56, 210, 101, 30, 212,
            215, 120, 102, 230, 82, 187, 19, 239, 107, 166,
            74, 185, 164, 137, 69, 31, 8, 40, 202, 189,
            117, 76, 111, 57, 194, 49, 180, 196, 113, 86,
            184, 172, 217, 81, 248, 78, 155, 181, 60, 7,
            136, 198, 91, 209, 146, 244, 12, 142, 247, 5,
            222, 75, 9, 77, 93, 89, 59, 205, 206, 23,
            71, 197, 126, 143, 149, 133, 38, 186, 188, 127,
            4, 52, 229, 228, 35, 22, 129, 253, 157, 21,
            224, 46, 195, 64, 6, 254, 138, 114, 141, 24,
            47, 85, 182, 220, 83, 96, 170, 134, 54, 62,
            41, 160, 171, 84, 44, 221, 32, 154, 231, 92,
            219, 48, 201, 162, 66, 236, 50, 177, 218, 128,
            130, 190, 153, 90, 199, 70, 175, 151, 108, 216,
            115, 192, 178, 207, 233, 15, 238, 211, 150, 110,
            116, 234, 25, 169, 121, 125, 63, 245, 97, 11,
            55, 72, 17, 163, 208, 73, 168, 16, 112, 53,
            80, 51, 27, 33, 213, 144,
        )
        /**
         * Holds 13 slots filled by init, while decryptedStrings is a cache of the same size that
         * starts empty.
         */
        private val encryptedStrings: Array<String?>
        private val decryptedStrings: Array<String?>

        // Unpacks the encoded string table; after the first entry of each part, every entry is preceded by its length.
        init {
            val strings = arrayOfNulls<String>(13)
            var count = 0
            var packed = ""
            var packedLength = packed.length
            var entryLength = 4
            var position = -1
            // The salt is XORed into every key byte, using 3 for the first part and 81 for the
            // second.
            var salt = 3
            var lastPart = false
            while (true) {
                // Position starts at -1 so the first entry begins at 0, and for later entries this
                // increment steps past the length character.
                position++
                val chars = packed.substring(position, position + entryLength).toCharArray()
                var j = 0
                do {
                    chars[j] = (chars[j].code xor (salt xor STRING_KEYS[j % 7])).toChar()
                    j++
                } while (j < chars.size)
                strings[count++] = String(chars).intern()
                position += entryLength
                // While data remains, the character at position gives the next entry's length.
                if (position < packedLength) {
                    entryLength = packed[position].code
                    continue
                }
                // Once the second part is done the loop ends; otherwise it switches to the second
                // part with length 5 and salt 81.
                if (lastPart) break
                packed = ""
                packedLength = packed.length
                entryLength = 5
                position = -1
                salt = 81
                lastPart = true
            }
            encryptedStrings = strings
            decryptedStrings = arrayOfNulls(13)
        }

        // Decodes a table entry on first use and caches the result.
        fun decryptString(index: Int, seed: Int, key: Int): String {
            // Only results 0 to 12 are valid indices into the 13-slot arrays.
            val slot = (index xor key xor 0x55e8) and 0xffff
            if (decryptedStrings[slot] == null) {
                val chars = encryptedStrings[slot]!!.toCharArray()
                val offset = STRING_OFFSETS[chars[0].code and 0xff]
                val mixed = seed xor key
                // Each key is one byte of seed xor key minus offset, wrapped into 0..255, so a low
                // byte of 10 with offset 200 gives -190 + 256 = 66.
                var evenKey = (mixed and 0xff) - offset
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - offset
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions use separate running keys, and each key is rotated right
                // by 3 within 8 bits and XORed with the character just decoded.
                for (j in chars.indices) {
                    if (j % 2 == 0) {
                        chars[j] = (chars[j].code xor evenKey).toChar()
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
                    } else {
                        chars[j] = (chars[j].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
                    }
                }
                // Once a slot is cached, later calls return it without reading seed or key.
                decryptedStrings[slot] = String(chars).intern()
            }
            return decryptedStrings[slot]!!
        }
    }
}
