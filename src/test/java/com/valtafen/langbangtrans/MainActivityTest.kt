/*
 * Runs the real MainActivity under Robolectric with the shipped g2.properties, and its assertions
 * rely on that file enabling dry run. No glasses are set up, yet the screen shows the dry run
 * status, and a send reports its packet and character counts. The test also checks the permission
 * request and that the screen shows the same text as the last logged status.
 */
package com.valtafen.langbangtrans

import android.Manifest
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun shippedDryRunShowsAndLogsEachStatus() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // MainScope dispatches on the main thread, so the launched coroutines only run once the
        // main looper is idled.
        shadowOf(Looper.getMainLooper()).idle()
        val permissions = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        assertArrayEquals(permissions, shadowOf(activity).lastRequestedPermission.requestedPermissions)
        val status = activity.requireViewById<TextView>(R.id.status)
        assertEquals("G2 dry run: HUD packets are logged instead of written to BLE", status.text.toString())

        activity.requireViewById<EditText>(R.id.hud_text).setText("Hallo Brille")
        activity.requireViewById<TextView>(R.id.send).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // "Hallo Brille" is 12 characters and 12 UTF-8 bytes, within the 17 text bytes of a single
        // packet.
        assertEquals("G2 dry packet: 1 packet(s), 12 chars", status.text.toString())
        // The screen and the log must agree, because set writes the same line to both.
        assertEquals(status.text.toString(), ShadowLog.getLogsForTag("BridgeStatus").last().msg)
    }
}
