/*
 * Drives G2BleClient against the G2Glasses device model on Robolectric's Bluetooth shadows. It
 * checks connecting, init writes, sends, reconnecting, telemetry and failure reporting, using the
 * packets the glasses recorded and the BridgeStatusBus value. Every test launches the loop on a
 * main-thread scope that @After cancels. It then advances the main looper by five seconds of fake
 * time, so that scans, retries and the delayed descriptor acknowledgment finish before the
 * assertions. BridgeStatusBus is a process-wide object, so status() reads whatever line was set
 * last.
 */
package com.valtafen.langbangtrans.g2

import android.os.Looper
import com.valtafen.langbangtrans.BridgeStatusBus
import com.valtafen.langbangtrans.G2Config
import com.valtafen.langbangtrans.R
import com.valtafen.langbangtrans.stubs.G2Glasses
import java.time.Duration
import java.util.Properties
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class G2BleClientTest {
    private val app = RuntimeEnvironment.getApplication()
    private val glasses = G2Glasses(app)
    private val scope = MainScope()
    /**
     * These are the bytes that "0102,a0ff" parses to, kept as lists so they compare by content
     * rather than by array identity.
     */
    private val initPackets = listOf(listOf<Byte>(1, 2), listOf<Byte>(-96, -1))
    private val connected = "G2 connected: ${G2Glasses.NAME}"

    /** The shipped settings with dry run off and the stand-in's UUIDs. */
    private fun client(vararg settings: Pair<String, String>) = G2BleClient(app, G2Config(Properties().apply {
        app.resources.openRawResource(R.raw.g2).use { load(it) }
        // putAll overrides the file's values. In the map sum the right-hand pairs win, so the
        // settings a test passes replace these.
        putAll(mapOf("dryRun" to "false", "serviceUuid" to G2Glasses.SERVICE_UUID, "writeCharUuid" to G2Glasses.WRITE_UUID,
            "notifyCharUuid" to G2Glasses.NOTIFY_UUID, "initPackets" to "0102,a0ff") + settings)
    }), G2Packetizer())

    /**
     * The client is returned only after idling, so its first connection and init writes are
     * already done.
     */
    private fun start(client: G2BleClient = client()) = client.also { scope.launch { it.runConnectionLoop() }; idle() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))

    private fun status() = BridgeStatusBus.status.value

    private fun received() = glasses.packets.map { it.toList() }

    @After
    fun stop() = scope.cancel()

    @Test
    fun connectsAndWritesTheInitPacketsInOrder() {
        start()
        assertEquals(connected, status())
        assertEquals(initPackets, received())
    }

    @Test
    fun sendsThePacketizersPacketsInOrder() {
        val client = start()
        // Clearing removes the init packets, leaving only the text frame's packets to compare.
        glasses.packets.clear()
        val text = "The quick brown fox jumps over the lazy dog"
        scope.launch { client.sendHudText(text) }
        idle()
        // The expected packets come from a fresh packetizer, whose frame number also starts at 0.
        assertEquals(G2Packetizer().packetizeTextFrame(text).map { it.toList() }, received())
    }

    @Test
    fun scansAndConnectsAgainAfterADrop() {
        start()
        // This reference is kept before the drop because the next connection replaces
        // glasses.gatt.
        val dropped = glasses.gatt
        glasses.dropConnection()
        idle()
        assertTrue(shadowOf(dropped).isClosed)
        assertEquals(connected, status())
        // The init packets appear twice because they are written again on the new connection.
        assertEquals(initPackets + initPackets, received())
    }

    @Test
    fun showsTelemetryFromTheGlasses() {
        start()
        glasses.notifyClient(byteArrayOf(1, 2, 3))
        assertEquals("G2 telemetry: 3 bytes", status())
    }

    @Test
    fun aFailedConnectShowsTheReasonAndRetriesAfterOneThenTwoSeconds() {
        // Pointing serviceUuid at the write characteristic's UUID means discovery finds no
        // matching service, so every connect attempt fails.
        start(client("serviceUuid" to G2Glasses.WRITE_UUID))
        assertEquals("G2 reconnect: G2 service/characteristics not found", status())
        // Five idled seconds allow three scans: the first attempt, one after a one-second wait and
        // one after a further two-second wait.
        assertEquals(3, ShadowLog.getLogsForTag("BridgeStatus").count { it.msg.startsWith("G2 scan") })
    }

    @Test
    fun blankHardwareFieldsAndSendBeforeConnectFail() {
        val blank = client("serviceUuid" to "", "writeCharUuid" to "", "notifyCharUuid" to "")
        val missing = assertThrows(IllegalArgumentException::class.java) { runBlocking { blank.runConnectionLoop() } }
        assertEquals("G2 hardware config missing: serviceUuid, writeCharUuid, notifyCharUuid", missing.message)
        // This client is never started, so no GATT connection exists when it sends.
        val notConnected = assertThrows(IllegalStateException::class.java) { runBlocking { client().sendHudText("x") } }
        assertEquals("G2 GATT is not connected", notConnected.message)
    }
}
