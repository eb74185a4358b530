/*
 * Derives a repeatable non-negative Long from a string's UTF-8 SHA-256 digest; one digest instance
 * is reused across calls.
 */
package com.bririro.data.sync

import java.security.MessageDigest

class StableLongHasher {
    private val digest = MessageDigest.getInstance("SHA-256")

    fun hash(input: String): Long {
        val bytes = digest.digest(input.toByteArray(Charsets.UTF_8))
        var hash = 0L
        for (index in 0 until 8) {
            // Packs the first eight digest bytes big-endian; masking with 0xFF stops sign
            // extension, and the final mask clears bit 63.
            hash = (hash shl 8) or (bytes[index].toLong() and 0xFF)
        }
        return hash and Long.MAX_VALUE
    }
}
