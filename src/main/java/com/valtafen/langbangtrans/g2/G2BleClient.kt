/*
 * Keeps a BLE link to a G2 device alive. It scans for an advertiser that matches the configured
 * name pattern or service UUID, connects over GATT, turns on notifications, sends the configured
 * init packets, then waits for the link to drop and starts again with exponential backoff.
 * connectDevice fills the shared activeGatt and writeCharacteristic fields, and writePacket and
 * sendHudText need both, so HUD text can only be sent after a connect succeeds. Acknowledged
 * writes meet their GATT callback through pendingWrite, and link drops reach the loop through the
 * disconnected deferred. In dry-run mode no BLE call is made and only status lines are published.
 */
package com.valtafen.langbangtrans.g2

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import com.valtafen.langbangtrans.BridgeStatusBus
import com.valtafen.langbangtrans.G2Config
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.min
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

/**
 * Lint's missing-permission check is suppressed for the whole class, so none of the scan, connect
 * or write calls here checks runtime Bluetooth permissions itself.
 */
@SuppressLint("MissingPermission")
class G2BleClient(
    private val context: Context,
    private val config: G2Config,
    private val packetizer: G2Packetizer
) {
    private val bluetoothManager: BluetoothManager = context.getSystemService(BluetoothManager::class.java)
    /**
     * Set while connecting and cleared by closeGatt; writePacket refuses to write while it is
     * null.
     */
    private var activeGatt: BluetoothGatt? = null
    private var writeCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Non-null only while an acknowledged write waits for onCharacteristicWrite to deliver its
     * status.
     */
    private var pendingWrite: CompletableDeferred<Int>? = null
    /**
     * Replaced with a fresh deferred on each connect attempt and completed by the GATT callback on
     * any failed or non-connected state change.
     */
    private var disconnected: CompletableDeferred<Unit>? = null

    /**
     * Runs until the calling coroutine is cancelled. In dry-run mode it publishes one status and
     * suspends forever.
     */
    suspend fun runConnectionLoop() {
        if (config.dryRun) {
            BridgeStatusBus.set("G2 dry run", "HUD packets are logged instead of written to BLE")
            awaitCancellation()
        }
        // This check sits outside the retry loop, so incomplete hardware config ends the call with
        // IllegalArgumentException instead of being retried.
        val missing = config.missingHardwareFields()
        require(missing.isEmpty()) {
            "G2 hardware config missing: ${missing.joinToString(", ")}"
        }
        // Each failed attempt doubles the wait up to a 30 s cap, so the delays run 1 s, 2 s, 4 s,
        // 8 s, 16 s, 30 s, 30 s.
        var backoffMillis = 1_000L
        while (currentCoroutineContext().isActive) {
            try {
                BridgeStatusBus.set("G2 scan", "Looking for ${config.nameRegex}")
                val device = scanForDevice()
                BridgeStatusBus.set("G2 connect", device.safeName())
                connectDevice(device)
                sendInitSequence()
                BridgeStatusBus.set("G2 connected", device.safeName())
                // Resets after a full connect and init, so the first retry after a later drop
                // waits only 1 s.
                backoffMillis = 1_000L
                // Suspends until the GATT callback reports a drop. The loop then closes it and scans again.
                disconnected?.await()
                closeGatt()
            } catch (error: Throwable) {
                // Scan timeouts, connect failures and failed init writes all land here and are
                // reported with their message or exception class name.
                BridgeStatusBus.set("G2 reconnect", error.message ?: error.javaClass.simpleName)
                closeGatt()
                delay(backoffMillis)
                backoffMillis = min(backoffMillis * 2, 30_000L)
            }
        }
    }

    suspend fun sendHudText(text: String) {
        // Packetizing happens even in dry-run mode, so the reported packet count matches what
        // would be sent.
        val packets = packetizer.packetizeTextFrame(text)
        if (config.dryRun) {
            BridgeStatusBus.set("G2 dry packet", "${packets.size} packet(s), ${text.length} chars")
            return
        }
        for (packet in packets) {
            // HUD frames use unacknowledged writes, paced only by packetDelayMs. They throw
            // IllegalStateException if called before a connection exists.
            writePacket(packet, withResponse = false)
            delay(config.packetDelayMs)
        }
    }

    private suspend fun scanForDevice(): BluetoothDevice =
        withTimeout(SCAN_TIMEOUT_MS) {
            suspendCancellableCoroutine { continuation ->
                val adapter = bluetoothManager.adapter
                val scanner = adapter?.bluetoothLeScanner
                if (scanner == null) {
                    continuation.resumeWithException(IllegalStateException("Bluetooth LE scanner unavailable"))
                    return@suspendCancellableCoroutine
                }
                val nameMatcher = Regex(config.nameRegex, RegexOption.IGNORE_CASE)
                var completed = false
                val callback = object : ScanCallback() {
                    override fun onScanResult(callbackType: Int, result: ScanResult) {
                        val device = result.device
                        val name = result.scanRecord?.deviceName ?: device.safeName()
                        val matchesService = result.scanRecord
                            ?.serviceUuids
                            .orEmpty()
                            .any { parcelUuid -> parcelUuid.uuid.toString().equals(config.serviceUuid, ignoreCase = true) }
                        // A device is accepted if the regex occurs anywhere in its name, ignoring
                        // case, or if it advertises the configured service UUID.
                        if (!nameMatcher.containsMatchIn(name) && !matchesService) return
                        // Results can keep arriving before stopScan takes effect, so this flag
                        // makes sure the continuation is resumed only once.
                        if (completed) return
                        completed = true
                        scanner.stopScan(this)
                        continuation.resume(device)
                    }

                    override fun onScanFailed(errorCode: Int) {
                        if (completed) return
                        completed = true
                        continuation.resumeWithException(IllegalStateException("BLE scan failed: $errorCode"))
                    }
                }
                scanner.startScan(callback)
                // Covers the timeout too, because withTimeout cancels this coroutine.
                continuation.invokeOnCancellation {
                    scanner.stopScan(callback)
                }
            }
        }

    private suspend fun connectDevice(device: BluetoothDevice) {
        val serviceUuid = UUID.fromString(config.serviceUuid)
        val writeUuid = UUID.fromString(config.writeCharUuid)
        val notifyUuid = UUID.fromString(config.notifyCharUuid)
        // Created before connectGatt so a state change that arrives early still has a deferred to
        // complete.
        disconnected = CompletableDeferred()
        withTimeout(CONNECT_TIMEOUT_MS) {
            suspendCancellableCoroutine<Unit> { continuation ->
                val gattCallback = object : BluetoothGattCallback() {
                    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                        // The same branch handles a failed connect attempt and a later drop. After
                        // the connect has finished, the continuation is no longer active, so only
                        // disconnected is completed and runConnectionLoop wakes up.
                        if (status != BluetoothGatt.GATT_SUCCESS || newState != BluetoothProfile.STATE_CONNECTED) {
                            disconnected?.complete(Unit)
                            if (continuation.isActive) {
                                continuation.resumeWithException(
                                    IllegalStateException("G2 connection changed status=$status state=$newState")
                                )
                            }
                            return
                        }
                        // Stores the callback's handle, which is the same connection connectGatt
                        // returned.
                        activeGatt = gatt
                        gatt.discoverServices()
                    }

                    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                        if (status != BluetoothGatt.GATT_SUCCESS) {
                            continuation.resumeWithException(IllegalStateException("G2 service discovery failed: $status"))
                            return
                        }
                        val service = gatt.getService(serviceUuid)
                        val write = service?.getCharacteristic(writeUuid)
                        val notify = service?.getCharacteristic(notifyUuid)
                        if (service == null || write == null || notify == null) {
                            continuation.resumeWithException(IllegalStateException("G2 service/characteristics not found"))
                            return
                        }
                        writeCharacteristic = write
                        // Connect succeeds only once the service, the write characteristic and the
                        // notify characteristic are all found and a started CCCD write is acknowledged.
                        if (!enableNotifications(gatt, notify) && continuation.isActive) continuation.resume(Unit)
                    }

                    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
                        // Finishes the connect when the notification descriptor write started by
                        // enableNotifications is reported back.
                        if (continuation.isActive) continuation.resume(Unit)
                    }

                    override fun onCharacteristicWrite(
                        gatt: BluetoothGatt,
                        characteristic: BluetoothGattCharacteristic,
                        status: Int
                    ) {
                        // Only acknowledged writes set pendingWrite, so callbacks for no-response
                        // writes complete nothing.
                        pendingWrite?.complete(status)
                    }

                    override fun onCharacteristicChanged(
                        gatt: BluetoothGatt,
                        characteristic: BluetoothGattCharacteristic,
                        value: ByteArray
                    ) {
                        // Incoming notifications are only counted and published. Their contents
                        // are not parsed.
                        BridgeStatusBus.set("G2 telemetry", "${value.size} bytes")
                    }
                }
                // Connects directly with autoConnect off, over the LE transport.
                activeGatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
                // A connect timeout or cancellation closes the partially opened GATT.
                continuation.invokeOnCancellation { closeGatt() }
            }
        }
    }

    /**
     * Returns true only when the descriptor write was started. It returns false when the
     * descriptor is missing or the write does not start, and the caller then finishes the connect
     * without waiting.
     */
    private fun enableNotifications(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic): Boolean {
        gatt.setCharacteristicNotification(characteristic, true)
        val descriptor = characteristic.getDescriptor(CCCD_UUID) ?: return false
        return gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == BluetoothGatt.GATT_SUCCESS
    }

    private suspend fun sendInitSequence() {
        // Init packets go out one at a time as acknowledged writes, so each must succeed before
        // the next is sent. The status shows a 1-based position, such as "packet 2/3".
        config.initPackets.forEachIndexed { index, packet ->
            BridgeStatusBus.set("G2 init", "packet ${index + 1}/${config.initPackets.size}")
            writePacket(packet, withResponse = true)
            delay(config.packetDelayMs)
        }
    }

    private suspend fun writePacket(packet: ByteArray, withResponse: Boolean) {
        val gatt = checkNotNull(activeGatt) { "G2 GATT is not connected" }
        val characteristic = checkNotNull(writeCharacteristic) { "G2 write characteristic is not ready" }
        val writeType = if (withResponse) {
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        } else {
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        }
        // The deferred exists before the write starts, so a fast callback cannot complete it
        // before it is in place.
        if (withResponse) pendingWrite = CompletableDeferred()
        val started = gatt.writeCharacteristic(characteristic, packet, writeType)
        require(started == BluetoothGatt.GATT_SUCCESS) { "G2 write failed to start: $started" }
        if (withResponse) {
            // A cleared pending write (e.g. after closeGatt) counts as a failed write.
            val status = withTimeout(WRITE_TIMEOUT_MS) { pendingWrite?.await() ?: BluetoothGatt.GATT_FAILURE }
            require(status == BluetoothGatt.GATT_SUCCESS) { "G2 write failed: $status" }
            pendingWrite = null
        }
    }

    private fun closeGatt() {
        // Each call is wrapped in runCatching so a throwing disconnect cannot stop close or the
        // field resets below.
        runCatching { activeGatt?.disconnect() }
        runCatching { activeGatt?.close() }
        activeGatt = null
        // With these cleared, any later writePacket fails at its null checks until the next
        // connect.
        writeCharacteristic = null
        pendingWrite = null
    }

    /**
     * Falls back to the MAC address, then to a fixed label, for log and status text.
     */
    private fun BluetoothDevice.safeName(): String = name ?: address ?: "(unnamed G2)"

    companion object {
        /**
         * Scan and connect each get 15 s per attempt before the loop backs off.
         */
        private const val SCAN_TIMEOUT_MS = 15_000L
        private const val CONNECT_TIMEOUT_MS = 15_000L
        private const val WRITE_TIMEOUT_MS = 5_000L
        /**
         * The descriptor that enableNotifications writes ENABLE_NOTIFICATION_VALUE to.
         */
        private val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
