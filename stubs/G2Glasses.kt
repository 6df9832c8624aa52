/*
 * Stand-in for the G2 glasses, a device these machines lack. On Robolectric's Bluetooth shadows it
 * advertises itself, accepts the GATT connection, acknowledges and keeps each write in order, and
 * can notify the client or drop the connection. It refuses writes as busy until it acknowledges the
 * CCCD write, a connection interval later.
 */
@file:Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")

package com.valtafen.langbangtrans.stubs

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID
import org.robolectric.Shadows.shadowOf

class G2Glasses(context: Context) {
    val packets = mutableListOf<ByteArray>()
    var gatt: BluetoothGatt? = null
        private set
    private var busy = false

    // The shadow keeps only the last value written, so the characteristic records each one.
    private val write = object : BluetoothGattCharacteristic(UUID.fromString(WRITE_UUID), PROPERTY_WRITE or PROPERTY_WRITE_NO_RESPONSE, 0) {
        // Unlike Android's BluetoothGattCharacteristic, whose setValue only stores the value, this
        // one also appends a copy to packets, but not while busy.
        override fun setValue(value: ByteArray): Boolean {
            if (!busy) packets += value.copyOf()
            return super.setValue(value)
        }
    }
    private val notify = BluetoothGattCharacteristic(UUID.fromString(NOTIFY_UUID), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
    private val service = BluetoothGattService(UUID.fromString(SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY)

    private val cccd = object : BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0) {
        // Unlike Android's BluetoothGattDescriptor, whose setValue only stores the value, this one
        // makes characteristic writes fail as busy and swaps in an empty callback. After 30 ms it
        // restores both and reports a successful onDescriptorWrite.
        override fun setValue(value: ByteArray): Boolean {
            val shadow = shadowOf(gatt)
            val client = shadow.gattCallback
            busy = true
            shadow.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY)
            shadow.setGattCallback(object : BluetoothGattCallback() {})
            Handler(Looper.getMainLooper()).postDelayed({
                shadow.setGattCallback(client)
                busy = false
                shadow.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS)
                client.onDescriptorWrite(gatt!!, this, BluetoothGatt.GATT_SUCCESS)
            }, 30)
            return super.setValue(value)
        }
    }

    init {
        notify.addDescriptor(cccd)
        service.addCharacteristic(write)
        service.addCharacteristic(notify)
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(ADDRESS)
        shadowOf(device).setName(NAME)
        shadowOf(device).setGattConnectionInterceptor { newGatt ->
            gatt = newGatt
            shadowOf(newGatt).addDiscoverableService(service)
            shadowOf(newGatt).allowCharacteristicNotification(notify)
            shadowOf(newGatt).notifyConnection(ADDRESS)
        }
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, -50, 0))
    }

    fun notifyClient(value: ByteArray) = shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt!!, notify, value)

    fun dropConnection() = shadowOf(gatt).notifyDisconnection(ADDRESS)

    companion object {
        const val NAME = "G2 stand-in"
        const val ADDRESS = "00:11:22:33:44:55"
        const val SERVICE_UUID = "6e400001-0000-4000-8000-00000000a002"
        const val WRITE_UUID = "6e400002-0000-4000-8000-00000000a002"
        const val NOTIFY_UUID = "6e400003-0000-4000-8000-00000000a002"
    }
}
