/*
 * Turns button presses into mouse reports sent through HidDeviceApp, and keeps at most one host
 * connected through HidDeviceProfile. The first registered HidListener subscribes the shared
 * profileListener to service and device callbacks. Each callback reconciles waitingForDevice and
 * connectedDevice through updateDeviceList, then notifies the listeners. Removing the last
 * listener disconnects the host and undoes every subscription. Button calls launch on a
 * main-thread scope, and all reports pass through one single-threaded IO dispatcher so they reach
 * the host in call order.
 */
package com.zenvetia.scoreremote.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHidDevice
import android.bluetooth.BluetoothProfile
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@SuppressLint("MissingPermission")
class HidController(context: Context) {
    private val appContext = context.applicationContext
    private val hidApp = HidDeviceApp()
    private val profile = HidDeviceProfile()
    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and Main.immediate starts
     * work at once when the caller is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * One report at a time, in the order asked for: a release waits for a press still being sent
     * instead of overtaking it on another IO thread and leaving the button held.
     */
    private val reportDispatcher = Dispatchers.IO.limitedParallelism(1)
    private val listeners = mutableSetOf<HidListener>()

    var longPressMs: Long = 650L
    var tapDurationMs: Long = 70L
    /**
     * Re-send period while a button is held: at 50 ms, a one-second hold sends the first report
     * plus about 20 repeats.
     */
    var holdRepeatMs: Long = 50L

    var connectedDevice: BluetoothDevice? = null
        private set
    private var waitingForDevice: BluetoothDevice? = null
    private var isAppRegistered: Boolean = false
    private var holdRepeatJob: Job? = null

    private val profileListener = object :
        HidDeviceApp.DeviceStateListener,
        HidDeviceProfile.ServiceStateListener {
        override fun onServiceStateChanged(proxy: BluetoothHidDevice?) {
            // A null proxy means the service went away; the loss of registration is reported only
            // if the app was registered.
            if (proxy == null) {
                if (isAppRegistered) onAppStatusChanged(false)
            } else {
                hidApp.registerApp(proxy)
            }
            updateDeviceList()
            notify { it.onServiceReady(proxy != null) }
        }

        override fun onConnectionStateChanged(device: BluetoothDevice, state: Int) {
            if (state == BluetoothProfile.STATE_CONNECTED) {
                // A host that connects becomes the wanted one, so updateDeviceList keeps it
                // instead of disconnecting it.
                waitingForDevice = device
            } else if (state == BluetoothProfile.STATE_DISCONNECTED && device == waitingForDevice) {
                waitingForDevice = null
            }
            updateDeviceList()
            // Read after updateDeviceList, so listeners see the reconciled device; with none, the
            // event's raw state is passed with a null device.
            val currentDevice = connectedDevice
            notify {
                it.onConnectionStateChanged(
                    currentDevice,
                    if (currentDevice != null) profile.getConnectionState(currentDevice) else state,
                )
            }
        }

        override fun onAppStatusChanged(registered: Boolean) {
            // Repeated status is dropped so listeners are not told twice.
            if (isAppRegistered == registered) return
            isAppRegistered = registered
            notify { it.onAppRegistered(registered) }
            // A connect asked for before registration is carried out here.
            if (registered && waitingForDevice != null) {
                requestConnect(waitingForDevice)
            }
        }
    }

    fun register(listener: HidListener) {
        listeners += listener
        // Only the first listener subscribes; later ones just get the current state replayed
        // below.
        if (listeners.size == 1) {
            profile.registerServiceListener(appContext, profileListener)
            hidApp.registerDeviceListener(profileListener)
        }
        listener.onAppRegistered(isAppRegistered)
        connectedDevice?.let { device ->
            listener.onConnectionStateChanged(device, profile.getConnectionState(device))
        }
    }

    fun unregister(listener: HidListener) {
        listeners -= listener
        if (listeners.isEmpty()) {
            stopHoldRepeat()
            // Disconnect while connectedDevice is still set, before it is cleared below.
            connectedDevice?.let(profile::disconnect)
            hidApp.setDevice(null)
            hidApp.unregisterApp()
            hidApp.unregisterDeviceListener()
            profile.unregisterServiceListener()
            connectedDevice = null
            waitingForDevice = null
            isAppRegistered = false
        }
    }

    fun requestConnect(device: BluetoothDevice?) {
        // Before registration the device is only remembered. Clearing connectedDevice lets
        // updateDeviceList drop the old host unless it is the one asked for; a null device
        // disconnects every host.
        waitingForDevice = device
        if (!isAppRegistered) return
        connectedDevice = null
        updateDeviceList()
    }

    fun isConnected(): Boolean = connectedDevice != null

    /**
     * With the defaults, the pressed report goes out at once, one repeat follows at 50 ms, and the
     * all-released report is sent at 70 ms.
     */
    fun performClick(button: MouseButton) {
        scope.launch {
            press(button)
            delay(tapDurationMs)
            release()
        }
    }

    fun press(button: MouseButton) {
        // Cancels any earlier loop so only one button's state is repeated.
        stopHoldRepeat()
        val isLeft = button == MouseButton.LEFT
        val isRight = button == MouseButton.RIGHT
        scope.launch { sendMouse(isLeft, isRight, false, 0, 0, 0) }
        // Keep re-sending the pressed state while the button is held
        holdRepeatJob = scope.launch {
            while (isActive) {
                delay(holdRepeatMs)
                sendMouse(isLeft, isRight, false, 0, 0, 0)
            }
        }
    }

    fun release() {
        stopHoldRepeat()
        scope.launch { sendMouse(false, false, false, 0, 0, 0) }
    }

    fun destroy() {
        // Iterates over a copy because unregister removes from the set.
        listeners.toList().forEach(::unregister)
        scope.cancel()
    }

    private fun stopHoldRepeat() {
        holdRepeatJob?.cancel()
        holdRepeatJob = null
    }

    private suspend fun sendMouse(
        left: Boolean,
        right: Boolean,
        middle: Boolean,
        x: Int,
        y: Int,
        wheel: Int,
    ) {
        withContext(reportDispatcher) {
            hidApp.sendMouse(left, right, middle, x, y, wheel)
        }
    }

    // Keeps only the requested or current host connected and tracks which one is active
    private fun updateDeviceList() {
        val connectedDevices = profile.getConnectedDevices()
        // Chosen before the disconnects below, from the devices connected at that moment.
        var selectedDevice = connectedDevices.firstOrNull {
            it == waitingForDevice || it == connectedDevice
        }
        connectedDevices.forEach { device ->
            if (device != waitingForDevice && device != connectedDevice) {
                profile.disconnect(device)
            }
        }
        // Read after the disconnect calls, so a host still disconnecting blocks the connect. The
        // next state callback runs this method again.
        val activeDevices = profile.getDevicesMatchingConnectionStates(
            intArrayOf(
                BluetoothProfile.STATE_CONNECTED,
                BluetoothProfile.STATE_CONNECTING,
                BluetoothProfile.STATE_DISCONNECTING,
            )
        )
        waitingForDevice?.let { device ->
            if (activeDevices.isEmpty()) {
                profile.connect(device)
            }
        }
        // Adopting the selected host fulfils the pending request. A current host that is no longer
        // connected is cleared.
        if (connectedDevice == null && selectedDevice != null) {
            connectedDevice = selectedDevice
            waitingForDevice = null
        } else if (connectedDevice != null && selectedDevice == null) {
            connectedDevice = null
        }
        // Reports always target the reconciled host, or none.
        hidApp.setDevice(connectedDevice)
    }

    private fun notify(block: (HidListener) -> Unit) {
        listeners.forEach(block)
    }

    interface HidListener {
        fun onServiceReady(ready: Boolean)
        fun onConnectionStateChanged(device: BluetoothDevice?, state: Int)
        fun onAppRegistered(registered: Boolean)
    }
}
