package com.jetbrains.dotTrace

class OpenSnapshotFromControllerAction : com.jetbrains.rider.actions.base.RiderAnActionWithBackendUpdate(actionId) {
    companion object {
        private val actionId: String = decode("", 82, intArrayOf(32, 20, 41, 38, 103, 31, 81))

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
