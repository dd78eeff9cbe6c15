/*
 * Describes one immutable snapshot of the main screen: bonded devices and selection, connection
 * and HID flags, the current screen, the status text, input feedback, and scores from the BLE
 * client.
 */
package com.zenvetia.scoreremote.ui

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import com.zenvetia.scoreremote.bluetooth.BleScoreSpikeClient

/**
 * Defaults describe a disconnected start on the device list with a 650 ms long press; null scores
 * and sets mean no value yet.
 */
data class MainUiState(
    val bondedDevices: List<BluetoothDevice> = emptyList(),
    val selectedDevice: BluetoothDevice? = null,
    val connectionState: Int = BluetoothProfile.STATE_DISCONNECTED,
    val hidReady: Boolean = false,
    val hidRegistered: Boolean = false,
    val screen: Screen = Screen.DeviceList,
    val statusMessage: String = "블루투스 준비 중…",
    val longPressMs: Long = 650L,
    val inputFeedback: RemoteFeedback? = null,
    val inputFeedbackEvent: Long = 0L,
    val spikeScoreLeft: Int? = null,
    val spikeScoreRight: Int? = null,
    val spikeSetLeft: Int? = null,
    val spikeSetRight: Int? = null,
    val spikeState: BleScoreSpikeClient.State = BleScoreSpikeClient.State.Idle,
)
