/*
 * Connects a Bluetooth HID mouse controller and a BLE score client to one UI state flow. Bonded
 * devices are listed at startup and after permissions are granted, and a saved device address
 * picks the starting screen and drives automatic reconnection. Button handlers check the
 * connection, send clicks or presses, and show short-lived feedback that a coroutine later clears.
 * HID and score callbacks write connection, status and score fields into the same state.
 */
package com.zenvetia.scoreremote.ui

import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zenvetia.scoreremote.bluetooth.BleScoreSpikeClient
import com.zenvetia.scoreremote.bluetooth.HidController
import com.zenvetia.scoreremote.bluetooth.MouseButton
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application), HidController.HidListener, BleScoreSpikeClient.Listener {
    private val hid = HidController(application)
    private val scoreSpikeClient = BleScoreSpikeClient(application)
    private val devicePrefs = DevicePreferences(application)
    private val adapter = application.getSystemService(BluetoothManager::class.java)?.adapter

    /**
     * The start screen is Remote whenever an address was saved, so a returning user lands on the
     * remote while tryConnectSavedDevice reconnects in the background.
     */
    private val _uiState = MutableStateFlow(
        MainUiState(
            longPressMs = hid.longPressMs,
            screen = if (devicePrefs.hasLastDevice()) Screen.Remote else Screen.DeviceList
        )
    )
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()

    /**
     * Holds the pending feedback-clear timer, so that a newer feedback can cancel it and is not
     * wiped early by an older timer.
     */
    private var feedbackClearJob: Job? = null

    /**
     * Both listeners are registered before refreshBondedDevices, so a reconnect requested at
     * startup already has its callbacks wired.
     */
    init {
        hid.register(this)
        scoreSpikeClient.setListener(this)
        refreshBondedDevices()
    }

    fun onBluetoothPermissionsGranted() {
        refreshBondedDevices()
        // This is the only place the score client is started.
        scoreSpikeClient.start()
    }

    fun refreshBondedDevices() {
        // No adapter, or no connect permission yet, gives an empty list; sorting uses the name, or
        // the address when the name is null.
        val devices = try {
            adapter?.bondedDevices?.toList()?.sortedBy { it.name ?: it.address }.orEmpty()
        } catch (_: SecurityException) {
            emptyList()
        }
        // An empty list always replaces the status. Otherwise the select prompt is written only on
        // DeviceList, so a Remote screen keeps its current message, such as connecting.
        _uiState.update {
            it.copy(
                bondedDevices = devices,
                statusMessage = if (devices.isEmpty()) {
                    "페어링된 기기가 없습니다.\n워치 설정에서 태블릿/PC와 페어링하세요."
                } else {
                    if (it.screen == Screen.DeviceList) "연결할 기기를 선택하세요." else it.statusMessage
                }
            )
        }
        // This runs on every refresh, so a device found only after permissions arrive is still
        // reconnected.
        tryConnectSavedDevice(devices)
    }

    fun selectAndConnect(device: BluetoothDevice) {
        // The address is saved first, so later refreshes and restarts reconnect to this device.
        devicePrefs.saveLastDeviceAddress(device.address)
        _uiState.update {
            it.copy(
                selectedDevice = device,
                screen = Screen.Remote,
                statusMessage = "${label(device)} 연결 중…"
            )
        }
        hid.requestConnect(device)
    }

    fun backToDeviceList() {
        // connectionState is reset here directly instead of waiting for onConnectionStateChanged.
        hid.requestConnect(null)
        _uiState.update {
            it.copy(
                screen = Screen.DeviceList,
                connectionState = BluetoothProfile.STATE_DISCONNECTED,
                statusMessage = "연결할 기기를 선택하세요."
            )
        }
    }

    // Reconnects to the last used device if it is still bonded and not already selected.
    private fun tryConnectSavedDevice(devices: List<BluetoothDevice>) {
        val address = devicePrefs.lastDeviceAddress ?: return
        val saved = devices.firstOrNull { it.address == address } ?: run {
            // A missing saved device is reported only on Remote. On DeviceList the user is already
            // choosing a device.
            if (_uiState.value.screen == Screen.Remote) {
                _uiState.update {
                    it.copy(
                        statusMessage = "저장된 기기를 찾을 수 없습니다.\n상단 길게 눌러 기기 변경"
                    )
                }
            }
            return
        }

        // Repeated refreshes return here. For example, a permission grant after init with the same
        // saved device does not request the connection again.
        if (_uiState.value.selectedDevice?.address == address) return

        _uiState.update {
            it.copy(
                selectedDevice = saved,
                screen = Screen.Remote,
                statusMessage = "${label(saved)} 연결 중…"
            )
        }
        hid.requestConnect(saved)
    }

    fun onLeftTap() {
        if (!guardConnected()) return
        hid.performClick(MouseButton.LEFT)
        showInputFeedback(RemoteFeedback.LeftPlus)
    }

    /**
     * A press holds the button down until onButtonRelease. A tap clicks once. Taps map to Plus
     * feedback and presses to Minus feedback.
     */
    fun onLeftPress() {
        if (!guardConnected()) return
        hid.press(MouseButton.LEFT)
        showInputFeedback(RemoteFeedback.LeftMinus)
    }

    fun onRightTap() {
        if (!guardConnected()) return
        hid.performClick(MouseButton.RIGHT)
        showInputFeedback(RemoteFeedback.RightPlus)
    }

    fun onRightPress() {
        if (!guardConnected()) return
        hid.press(MouseButton.RIGHT)
        showInputFeedback(RemoteFeedback.RightMinus)
    }

    fun onButtonRelease() {
        // Release is skipped silently when disconnected, unlike press, which shows Disconnected
        // feedback.
        if (hid.isConnected()) hid.release()
    }

    /**
     * Returns true only when HID is connected. On false it shows Disconnected feedback, so the
     * user's input still gets a visible response.
     */
    private fun guardConnected(): Boolean {
        if (hid.isConnected()) return true
        showInputFeedback(RemoteFeedback.Disconnected)
        return false
    }

    private fun showInputFeedback(kind: RemoteFeedback) {
        // The counter rises on every call, so repeating the same kind still gives an unequal state
        // that StateFlow emits.
        feedbackClearJob?.cancel()
        _uiState.update {
            it.copy(
                inputFeedback = kind,
                inputFeedbackEvent = it.inputFeedbackEvent + 1
            )
        }
        // Clears the feedback after a short delay; the disconnected hint stays longer.
        feedbackClearJob = viewModelScope.launch {
            delay(
                if (kind == RemoteFeedback.Disconnected) {
                    // 1200 ms for Disconnected, compared with 650 ms for every other kind.
                    1200L
                } else {
                    650L
                }
            )
            // This is reached only if the job was not cancelled, so it clears the feedback set by
            // this call.
            _uiState.update { it.copy(inputFeedback = null) }
        }
    }

    override fun onServiceReady(ready: Boolean) {
        _uiState.update {
            it.copy(
                hidReady = ready,
                statusMessage = if (!ready) "HID 서비스를 사용할 수 없습니다." else it.statusMessage
            )
        }
    }

    override fun onAppRegistered(registered: Boolean) {
        _uiState.update { it.copy(hidRegistered = registered) }
    }

    override fun onConnectionStateChanged(device: BluetoothDevice?, state: Int) {
        _uiState.update {
            // Any unlisted state, including STATE_DISCONNECTED, gives the disconnected text. A
            // null device on connect falls back to a generic label.
            val text = when (state) {
                BluetoothProfile.STATE_CONNECTING -> "연결 중…"
                BluetoothProfile.STATE_CONNECTED -> "${device?.let { d -> label(d) } ?: "기기"} 연결됨"
                BluetoothProfile.STATE_DISCONNECTING -> "연결 해제 중…"
                else -> "연결 끊김"
            }
            it.copy(connectionState = state, statusMessage = text)
        }
    }

    override fun onSpikeStateChanged(state: BleScoreSpikeClient.State) {
        // Scores and sets survive only in Connected. Every other state sets all four to null, so
        // stale scores are not shown.
        _uiState.update {
            it.copy(
                spikeState = state,
                spikeScoreLeft = if (state == BleScoreSpikeClient.State.Connected) it.spikeScoreLeft else null,
                spikeScoreRight = if (state == BleScoreSpikeClient.State.Connected) it.spikeScoreRight else null,
                spikeSetLeft = if (state == BleScoreSpikeClient.State.Connected) it.spikeSetLeft else null,
                spikeSetRight = if (state == BleScoreSpikeClient.State.Connected) it.spikeSetRight else null
            )
        }
    }

    /**
     * All four values are overwritten, whatever the current spikeState is.
     */
    override fun onSpikeScore(left: Int, right: Int, leftSet: Int, rightSet: Int) {
        _uiState.update {
            it.copy(
                spikeScoreLeft = left,
                spikeScoreRight = right,
                spikeSetLeft = leftSet,
                spikeSetRight = rightSet
            )
        }
    }

    override fun onCleared() {
        // Listeners are detached before stop and destroy, so this model stops receiving callbacks
        // before the clients shut down.
        feedbackClearJob?.cancel()
        scoreSpikeClient.setListener(null)
        scoreSpikeClient.stop()
        hid.unregister(this)
        hid.destroy()
        super.onCleared()
    }

    /**
     * Uses the same name-or-address fallback as the device list sort.
     */
    private fun label(device: BluetoothDevice): String =
        device.name ?: device.address
}
