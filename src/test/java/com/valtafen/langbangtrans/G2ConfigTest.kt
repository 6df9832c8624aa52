/*
 * Checks G2Config parsing on hand-built Properties without Android resources, so every key the
 * test leaves out takes its default.
 */
package com.valtafen.langbangtrans

import java.util.Properties
import org.junit.Assert.assertEquals
import org.junit.Test

class G2ConfigTest {
    private fun config(vararg settings: Pair<String, String>) =
        G2Config(Properties().apply { settings.forEach { (key, value) -> setProperty(key, value) } })

    @Test
    fun readsInitPacketsAsCommaSeparatedHex() {
        val packets = config("initPackets" to "0102, a0ff").initPackets
        // -96 and -1 are 0xa0 and 0xff read as signed bytes. The space after the comma is trimmed
        // away before the hex is parsed.
        assertEquals(listOf(listOf<Byte>(1, 2), listOf<Byte>(-96, -1)), packets.map { it.toList() })
        assertEquals(0, config("initPackets" to "").initPackets.size)
    }

    @Test
    fun namesTheBlankHardwareFields() {
        // serviceUuid is whitespace only, notifyCharUuid is absent and writeCharUuid is set, so
        // both kinds of blank are reported, in declaration order.
        assertEquals(listOf("serviceUuid", "notifyCharUuid"), config("serviceUuid" to " ", "writeCharUuid" to "x").missingHardwareFields())
        assertEquals(emptyList<String>(), config("serviceUuid" to "x", "writeCharUuid" to "x", "notifyCharUuid" to "x").missingHardwareFields())
    }
}
