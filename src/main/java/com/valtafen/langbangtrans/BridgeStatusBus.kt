/*
 * Publishes the bridge's newest status line to collectors through status and writes every line to
 * the log under the BridgeStatus tag.
 */
package com.valtafen.langbangtrans

import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Holds the bridge's latest status as "title: detail" for the screen and logs every status. */
object BridgeStatusBus {
    private val latest = MutableStateFlow("")
    val status: StateFlow<String> = latest

    fun set(title: String, detail: String) {
        val line = "$title: $detail"
        Log.i("BridgeStatus", line)
        // A StateFlow keeps only the newest value and skips one equal to the current value, so a
        // collector can miss lines that the log still holds.
        latest.value = line
    }
}
