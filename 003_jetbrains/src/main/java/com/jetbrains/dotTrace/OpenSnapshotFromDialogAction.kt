package com.jetbrains.dotTrace

class OpenSnapshotFromDialogAction : com.jetbrains.rider.actions.base.RiderAnActionWithBackendUpdate(actionId) {
    companion object {
        private val actionId: String = decode("", 26, intArrayOf(57, 100, 94, 7, 71, 119, 76))

        // Restores an encoded string literal: each char is xored with the key and a rotating mask value
        private fun decode(encoded: String, key: Int, mask: IntArray): String {
            val chars = encoded.toCharArray()
            for (index in chars.indices) {
                chars[index] = (chars[index].code xor (key xor mask[index % mask.size])).toChar()
            }
            return String(chars).intern()
        }
    }
}
