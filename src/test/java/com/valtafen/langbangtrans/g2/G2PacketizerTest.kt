/*
 * Checks G2Packetizer's packet sizes, headers, character-safe split points, frame wrap-around and
 * empty input. Each test uses a fresh packetizer, so frame numbers start at 0.
 */
package com.valtafen.langbangtrans.g2

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class G2PacketizerTest {
    /**
     * Strips each packet's 3-byte header, joins the rest and decodes it as UTF-8, Kotlin's default
     * for String(ByteArray), which proves no byte was lost or reordered.
     */
    private fun List<ByteArray>.text() = String(fold(ByteArray(0)) { all, packet -> all + packet.copyOfRange(3, packet.size) })

    @Test
    fun splitsTextIntoNumberedPacketsOfAtMostTwentyBytes() {
        val text = "The quick brown fox jumps over the lazy dog"
        val packets = G2Packetizer().packetizeTextFrame(text)
        // The 43-byte text splits into 17 + 17 + 9 text bytes, which is 20, 20 and 12 bytes with
        // headers.
        assertEquals(listOf(20, 20, 12), packets.map { it.size })
        assertEquals(listOf(listOf<Byte>(0, 0, 3), listOf<Byte>(0, 1, 3), listOf<Byte>(0, 2, 3)), packets.map { it.take(3) })
        assertEquals(text, packets.text())
    }

    @Test
    fun neverSplitsACharacterAtAPacketEdge() {
        val packets = G2Packetizer().packetizeTextFrame("a".repeat(16) + "üb")
        // The 16 a's plus the 2-byte ü exceed 17 bytes, so the first piece stops at 16 bytes (19
        // with its header). ü and b follow as 3 bytes (6 with a header).
        assertEquals(listOf(19, 6), packets.map { it.size })
        assertEquals("a".repeat(16) + "üb", packets.text())
    }

    @Test
    fun countsFramesUpAndWrapsAt256() {
        val packetizer = G2Packetizer()
        // Masking with 0xff reads the signed header byte as 0 to 255, and 257 calls reach the
        // wrap.
        val frames = (0..256).map { packetizer.packetizeTextFrame("x")[0][0].toInt() and 0xff }
        assertEquals(listOf(0, 1, 255, 0), listOf(frames[0], frames[1], frames[255], frames[256]))
    }

    @Test
    fun emptyTextGivesOneHeaderOnlyPacket() {
        // The expected packet holds only a header: frame 0, index 0, count 1.
        assertArrayEquals(byteArrayOf(0, 0, 1), G2Packetizer().packetizeTextFrame("").single())
    }
}
