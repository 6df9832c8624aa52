/*
 * Reads the bridge's settings once, when a G2Config is built, from a Properties object that load
 * fills from the raw resource. A key that is absent falls back to the default shown in its getter.
 * initPackets is parsed while the object is built: "0102, a0ff" is split at commas, trimmed and
 * cut into two-character hex pairs, giving [1, 2] and [-96, -1].
 */
package com.valtafen.langbangtrans

import android.content.Context
import java.util.Properties

/** The bridge's settings, read from res/raw/g2.properties; the keys are the member names. */
class G2Config(properties: Properties) {
    /**
     * An absent key, or any value other than "true" (case ignored), gives false.
     */
    val dryRun = properties.getProperty("dryRun").toBoolean()
    val nameRegex: String = properties.getProperty("nameRegex", "")
    val serviceUuid: String = properties.getProperty("serviceUuid", "")
    val writeCharUuid: String = properties.getProperty("writeCharUuid", "")
    val notifyCharUuid: String = properties.getProperty("notifyCharUuid", "")
    /**
     * A missing key gives 0, while a value that is not a number throws NumberFormatException in
     * the constructor.
     */
    val packetDelayMs = properties.getProperty("packetDelayMs", "0").toLong()

    /** Comma-separated hex, e.g. 0102,a0ff. */
    val initPackets: List<ByteArray> = properties.getProperty("initPackets", "")
        .split(',')
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .map { hex -> hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray() }

    /**
     * A whitespace-only value counts as blank. The names come back in the map's insertion order:
     * serviceUuid, writeCharUuid, notifyCharUuid.
     */
    fun missingHardwareFields(): List<String> =
        mapOf("serviceUuid" to serviceUuid, "writeCharUuid" to writeCharUuid, "notifyCharUuid" to notifyCharUuid)
            .filterValues { it.isBlank() }
            .keys
            .toList()

    companion object {
        // The resource stream is opened on every call and closed as soon as it has been loaded.
        fun load(context: Context): G2Config =
            G2Config(Properties().apply { context.resources.openRawResource(R.raw.g2).use { load(it) } })
    }
}
