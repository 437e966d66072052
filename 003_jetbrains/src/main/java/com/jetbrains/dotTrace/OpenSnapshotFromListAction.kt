package com.jetbrains.dotTrace

class OpenSnapshotFromListAction : com.jetbrains.rider.actions.base.RiderAnActionWithBackendUpdate(actionId) {
    companion object {
        private val actionId: String = decode("", 28, intArrayOf(18, 43, 24, 48, 86, 45, 5))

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
