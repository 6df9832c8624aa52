/*
 * Wires one G2BleClient to the screen. It starts the client's connection loop, copies every
 * BridgeStatusBus line into the status view and, on each Send tap, launches a separate coroutine
 * that sends the field's text as it was at tap time. All these coroutines share one main-thread
 * scope, whose handler turns any failure into a status line. onDestroy cancels that scope, which
 * ends the loop, the status collector and any pending send.
 */
package com.valtafen.langbangtrans

import android.Manifest
import android.app.Activity
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import com.valtafen.langbangtrans.g2.G2BleClient
import com.valtafen.langbangtrans.g2.G2Packetizer
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

/** Starts the bridge, shows its latest status and sends the typed text to the HUD. */
class MainActivity : Activity() {
    // A failed loop or send shows its reason as the status instead of crashing the app.
    private val scope = MainScope() + CoroutineExceptionHandler { _, error ->
        BridgeStatusBus.set("G2 error", error.message ?: error.javaClass.simpleName)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val client = G2BleClient(this, G2Config.load(this), G2Packetizer())
        requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT), 0)
        val status = requireViewById<TextView>(R.id.status)
        scope.launch { BridgeStatusBus.status.collect { status.text = it } }
        scope.launch { client.runConnectionLoop() }
        val text = requireViewById<EditText>(R.id.hud_text)
        requireViewById<TextView>(R.id.send).setOnClickListener {
            scope.launch { client.sendHudText(text.text.toString()) }
        }
    }

    override fun onDestroy() {
        // The cancel comes before super.onDestroy, so the collector stops writing into this
        // activity's views as it goes away.
        scope.cancel()
        super.onDestroy()
    }
}
