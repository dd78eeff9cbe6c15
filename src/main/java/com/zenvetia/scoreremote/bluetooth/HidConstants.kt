/*
 * Holds fixed settings for registering the app as a Bluetooth HID mouse. REPORT_DESCRIPTOR is
 * built once from Int literals and passed into SDP_RECORD. QOS_OUT supplies outgoing
 * quality-of-service values.
 */
package com.zenvetia.scoreremote.bluetooth

import android.bluetooth.BluetoothHidDevice
import android.bluetooth.BluetoothHidDeviceAppQosSettings
import android.bluetooth.BluetoothHidDeviceAppSdpSettings

object HidConstants {
    /**
     * This value is also written inside REPORT_DESCRIPTOR, so changing it changes the descriptor
     * as well.
     */
    const val ID_MOUSE: Byte = 2

    /**
     * Private, so it is exposed only through SDP_RECORD.
     */
    private val REPORT_DESCRIPTOR = byteArrayOf(
        // Mouse, Application Collection.
        0x05.b, 0x01.b, 0x09.b, 0x02.b, 0xA1.b, 0x01.b,
        0x85.b, ID_MOUSE,
        0x09.b, 0x01.b, 0xA1.b, 0x00.b,

        // Buttons: 3 bits, padded to 8 bits.
        0x05.b, 0x09.b, 0x19.b, 0x01.b, 0x29.b, 0x03.b,
        0x15.b, 0x00.b, 0x25.b, 0x01.b, 0x75.b, 0x01.b,
        0x95.b, 0x03.b, 0x81.b, 0x02.b, 0x75.b, 0x05.b,
        0x95.b, 0x01.b, 0x81.b, 0x01.b,

        // X/Y relative movement.
        0x05.b, 0x01.b, 0x09.b, 0x30.b, 0x09.b, 0x31.b,
        0x09.b, 0x38.b, // X, Y, Wheel.
        0x15.b, 0x81.b, 0x25.b, 0x7F.b,
        0x75.b, 0x08.b, 0x95.b, 0x03.b,
        0x81.b, 0x06.b, // Relative data

        // End collection (pointer), End collection (application).
        0xC0.b, 0xC0.b
    )

    val SDP_RECORD = BluetoothHidDeviceAppSdpSettings(
        "스마트리모컨",
        "Wear OS HID mouse",
        "Galaxy Watch",
        BluetoothHidDevice.SUBCLASS1_MOUSE,
        REPORT_DESCRIPTOR
    )

    val QOS_OUT = BluetoothHidDeviceAppQosSettings(
        BluetoothHidDeviceAppQosSettings.SERVICE_BEST_EFFORT,
        800,
        9,
        0,
        11250,
        BluetoothHidDeviceAppQosSettings.MAX
    )

    /**
     * toByte keeps the low 8 bits, so a literal such as 0xC0 becomes a negative Byte with the same
     * bit pattern. This is why the descriptor can be written with hex Int literals.
     */
    private val Int.b: Byte
        get() = toByte()
}
