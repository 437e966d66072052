/*
 * Exposes a named agent tool with string parameters built from a name-to-description map, and
 * either answers locally or forwards the call to a custom tool callback. Review and execution both
 * compare the action's name with one entry of a private string table. For that name, one request
 * parameter is checked or returned. For any other name, review goes to the base class and
 * execution sends the declared parameters to the callback. The companion fills the table once in
 * init and decrypts each entry on first lookup, caching the result.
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
 * The settings provider is read only in execute, to get the callback each time a call is
 * forwarded.
 */
class CustomAgentAction(
    override val name: String,
    override val docstring: String,
    val paramDescriptions: Map<String, String>,
    private val settings: JunieSettingsProvider,
) : BaseToolTextAgentAction() {

    /**
     * Each map entry becomes one STRING parameter, in the map's iteration order.
     */
    override val parameters: List<TextAgentActionParameter> = paramDescriptions.map { (name, description) ->
        TextAgentActionParameter(name, TextAgentActionParameterType.STRING, description)
    }.toList()

    /**
     * Both branches give the same parameter map. One named value is then read from it, and the
     * result is null when that value is absent or not a string.
     */
    private suspend fun getAnswer(actionRequest: ActionRequest): String? = when (actionRequest) {
        is SimpleActionRequest -> getInputParams(actionRequest)
        is ToolActionRequest -> getInputParams(actionRequest)
    }[decryptString(115139807, -115130586, 75827762744889L.toInt())].tryGetStringValue()

    override suspend fun reviewActionRequest(
        request: ActionRequest,
        context: ExecutionAgentContext,
    ): String? {
        // Only one name from the string table gets the check below; every other action is reviewed
        // by the base class.
        if (name != decryptString(993323290, -993324367, 46038747759614L.toInt())) {
            return super.reviewActionRequest(request, context)
        }
        val answer = getAnswer(request)
        // A null or blank answer gives a message built from CustomActionResolver's string form
        // plus table text. A non-blank answer gives null.
        return if (answer.isNullOrBlank()) {
            "$CustomActionResolver" + decryptString(993323291, 993308007, 46038747759614L.toInt())
        } else null
    }

    override suspend fun execute(request: ActionRequest, context: ExecutionAgentContext): String? {
        if (name == decryptString(-1558077868, -1558072488, 69589797024959L.toInt())) {
            val answer = getAnswer(request)
            // This test is isNullOrEmpty, unlike the blank check in review, so an answer made only
            // of spaces is returned as it is.
            if (!answer.isNullOrEmpty()) return answer
            return decryptString(-1558077865, 1558069431, 69589797024959L.toInt())
        }
        // Request parameters not declared in paramDescriptions are left out of the arguments.
        val inputParams = getInputParams(request)
        // Every declared parameter is passed on, missing values as empty strings.
        val arguments = paramDescriptions.mapValues { (key, _) -> inputParams[key].tryGetNonEmptyStringValue() ?: "" }
        try {
            // The request's name, not this action's name, is sent to the callback.
            return settings.getCustomToolCallback().callCustomTool(request.name, arguments)
        } catch (t: Exception) {
            // The error text joins table text, this action's name and the exception message, which
            // reads "null" when the exception has none.
            return decryptString(-1558077866, -1558070877, 69589797024959L.toInt()) + name +
                decryptString(-1558077871, 1558066918, 69589797024959L.toInt()) + t.message
        }
    }

    companion object {
        // Masks used to unpack the packed string table.
        private val UNPACK_MASKS = intArrayOf(85, 16, 23, 66, 115, 125, 40)

        // Substitution table indexed by the first character of an encrypted string.
        private val SUBSTITUTION = intArrayOf(
            15, 69, 133, 86, 216, 124, 78, 204, 18, 176,
            4, 134, 37, 183, 189, 210, 151, 215, 38, 165,
            162, 103, 190, 115, 209, 242, 192, 82, 102, 247,
            235, 19, 99, 223, 5, 65, 100, 145, 83, 166,
            42, 148, 136, 202, 141, 218, 201, 129, 14, 93,
            47, 73, 13, 187, 113, 173, 246, 101, 191, 41,
            71, 232, 55, 9, 77, 64, 8, 76, 142, 195,
            32, 164, 114, 97, 88, 220, 160, 172, 123, 154,
            40, 150, 89, 29, 138, 122, 94, 125, 46, 255,
            245, 186, 95, 53, 199, 110, 57, 49, 168, 108,
            248, 219, 147, 254, 206, 131, 181, 105, 87, 39,
            60, 75, 12, 180, 137, 175, 153, 3, 200, 229,
            6, 68, 27, 59, 177, 51, 159, 21, 169, 118,
            174, 208, 140, 30, 128, 243, 234, 48, 85, 79,
            16, 54, 43, 222, 146, 231, 80, 0, 171, 197,
            72, 25, 238, 56, 26, 185, 50, 33, 31, 179,
            104, 121, 188, 119, 22, 36, 24, 194, 34, 244,
            52, 251, 205, 81, 66, 252, 230, 17, 45, 241,
            126, 203, 90, 132, 149, 44, 198, 35, 7, 135,
            63, 217, 239, 253, 196, 62, 98, 144, 193, 143,
            182, 249, 1, 170, 106, 111, 233, 139, 157, 130,
            224, 226, 237, 207, 120, 214, 116, 74, 152, 10,
            155, 67, 161, 20, 225, 84, 96, 28, 127, 58,
            212, 178, 228, 61, 184, 109, 163, 250, 11, 70,
            236, 91, 221, 23, 92, 213, 240, 156, 211, 2,
            227, 107, 112, 117, 167, 158,
        )

        /**
         * Written once in init, and indexed the same way as the cache below.
         */
        private val encryptedStrings: Array<String?>
        private val decryptedStrings = arrayOfNulls<String>(13)

        init {
            val unpacked = arrayOfNulls<String>(13)
            // The second call starts at the index the first one returned, so the two blocks fill
            // consecutive slots.
            val next = unpackStrings("", 4, 38, unpacked, 0)
            unpackStrings("", 5, 17, unpacked, next)
            encryptedStrings = unpacked
        }

        // Splits length-prefixed chunks out of the packed data and unmasks them.
        private fun unpackStrings(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            // The caller gives the first chunk's length. After that, each chunk is preceded by one
            // character whose code is the next length. Characters are XORed with key XOR a mask
            // chosen by position modulo 7, and the next free index is returned.
            var index = start
            var length = firstLength
            var offset = 0
            while (true) {
                val chars = data.substring(offset, offset + length).toCharArray()
                for (i in chars.indices) {
                    chars[i] = (chars[i].code xor (key xor UNPACK_MASKS[i % 7])).toChar()
                }
                target[index++] = String(chars).intern()
                offset += length
                if (offset >= data.length) return index
                length = data[offset].code
                offset++
            }
        }

        // Decrypts a string of the table on first use and caches it.
        private fun decryptString(selector: Int, seed: Int, key: Int): String {
            // Only the low 16 bits form the index, so selectors that differ only in higher bits
            // reach the same entry.
            val index = (selector xor key xor 0x2ae2) and 0xffff
            decryptedStrings[index]?.let { return it }
            val chars = encryptedStrings[index]!!.toCharArray()
            val shift = SUBSTITUTION[chars[0].code and 0xff]
            val mixed = seed xor key
            // Subtracting the shift and adding 256 when negative keeps the key in 0..255. For a
            // low byte of 16 and a shift of 32, 16 - 32 = -16 becomes 240.
            var evenKey = (mixed and 0xff) - shift
            if (evenKey < 0) {
                evenKey += 256
            }
            // The odd-position key is derived the same way from the second byte of seed XOR key.
            var oddKey = ((mixed and 0xffff) ushr 8) - shift
            if (oddKey < 0) {
                oddKey += 256
            }
            for (i in chars.indices) {
                if (i % 2 == 0) {
                    chars[i] = (chars[i].code xor evenKey).toChar()
                    // The key is rotated right by three within 8 bits and XORed with the decrypted
                    // character, so each output depends on earlier characters of the same parity.
                    // For example, a key of 1 rotates to 32.
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                } else {
                    chars[i] = (chars[i].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                }
            }
            val decrypted = String(chars).intern()
            // Later lookups of this index return the cached string without decrypting it again.
            decryptedStrings[index] = decrypted
            return decrypted
        }
    }
}
