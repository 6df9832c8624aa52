/*
 * Launcher for this machine, which has no phone: starts MainActivity under Robolectric with the stand-in
 * glasses in range, sends each text of -Dhud.text (split at |) and prints what happened.
 */
package com.valtafen.langbangtrans.stubs

import android.Manifest
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import com.valtafen.langbangtrans.MainActivity
import com.valtafen.langbangtrans.R
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Glasses are created before the activity so setup finds them; the main looper then advances five
 * seconds after setup and after each send, letting queued work finish before printing.
 */
@RunWith(RobolectricTestRunner::class)
class G2BridgeRun {
    @Test
    fun run() {
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val glasses = G2Glasses(application)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        letClockRun()
        for (text in System.getProperty("hud.text", "Hello G2").split('|')) {
            activity.requireViewById<EditText>(R.id.hud_text).setText(text)
            activity.requireViewById<TextView>(R.id.send).performClick()
            letClockRun()
        }
        ShadowLog.getLogsForTag("BridgeStatus").forEach { println("BridgeStatus: ${it.msg}") }
        println("Screen: ${activity.requireViewById<TextView>(R.id.status).text}")
        glasses.packets.forEach { packet -> println("Glasses got: ${packet.joinToString("") { "%02x".format(it) }}") }
        controller.destroy()
    }

    private fun letClockRun() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
}
