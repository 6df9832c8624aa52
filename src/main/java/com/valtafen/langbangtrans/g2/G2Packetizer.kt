/*
 * The frame counter lives in the instance and persists across calls, so successive calls on one
 * packetizer number their frames 0, 1, 2 and so on. Each call returns a frame's packets in list
 * order, and the index in every header matches that order.
 */
package com.valtafen.langbangtrans.g2

import kotlin.math.min

/**
 * Splits one HUD text frame into packets of at most 20 bytes, the default BLE payload. Each packet
 * is a header (frame number, packet index, packet count) and then the next piece of the text's
 * UTF-8 bytes, never split inside a character.
 */
class G2Packetizer {
    private var frameNumber = 0

    fun packetizeTextFrame(text: String): List<ByteArray> {
        val frame = frameNumber
        // The counter wraps modulo 256 so it fits the one-byte header field, and frame 255 is
        // followed by 0.
        frameNumber = (frameNumber + 1) % 256
        val bytes = text.toByteArray(Charsets.UTF_8)
        val pieces = mutableListOf<ByteArray>()
        var start = 0
        while (start < bytes.size) {
            // Each piece holds at most 17 text bytes, 20 minus the 3-byte header. For example,
            // with 16 a's and then ü, end falls on ü's second byte, steps back to 16, and ü starts
            // the next piece.
            var end = min(start + MAX_PACKET_BYTES - HEADER_BYTES, bytes.size)
            // A UTF-8 continuation byte (10xxxxxx) would start the next piece mid-character.
            while (end < bytes.size && bytes[end].toInt() and 0xC0 == 0x80) end--
            pieces += bytes.copyOfRange(start, end)
            start = end
        }
        // Empty text still yields one packet that holds only the header [frame, 0, 1], so every
        // call returns at least one packet.
        if (pieces.isEmpty()) pieces += ByteArray(0)
        return pieces.mapIndexed { index, piece ->
            byteArrayOf(frame.toByte(), index.toByte(), pieces.size.toByte()) + piece
        }
    }

    companion object {
        private const val MAX_PACKET_BYTES = 20
        private const val HEADER_BYTES = 3
    }
}
