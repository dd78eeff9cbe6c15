/*
 * Keeps a live score feed from a bonded BLE peripheral and reports points, sets and link state to
 * one Listener. start() begins a low-power scan filtered on SERVICE_UUID. The first bonded match
 * is connected over GATT, its services are discovered, and the score characteristic is located.
 * Notifications are then enabled and the characteristic is read, with delayed and periodic reads
 * added as backups. Every packet passes through handlePacket. Any failure goes through
 * failAndRetry, which disconnects. The disconnect callback then closes the GATT and schedules a
 * new scan after RETRY_MS. All of this repeats until stop(). The mutable fields are plain vars
 * with no locking: GATT callbacks and every runnable run on the main-looper handler.
 */
package com.zenvetia.scoreremote.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.os.SystemClock

import java.util.UUID

class BleScoreSpikeClient(context: Context) {
    /**
     * Connected is reported only after a packet parses successfully, not when the link comes up.
     * After a disconnect while still running, Scanning is reported even though the next scan only
     * starts RETRY_MS later.
     */
    enum class State {
        Idle,
        Scanning,
        Connecting,
        Connected,
        Failed
    }

    interface Listener {
        fun onSpikeStateChanged(state: State)
        /**
         * Every value is an unsigned byte in 0..255. leftSet and rightSet are always 0 for type-1
         * packets.
         */
        fun onSpikeScore(left: Int, right: Int, leftSet: Int, rightSet: Int)
    }

    private val appContext = context.applicationContext
    /**
     * This may be null. startScan treats a missing manager like a disabled adapter: it reports
     * Failed and retries.
     */
    private val manager = appContext.getSystemService(BluetoothManager::class.java)
    private val handler = Handler(Looper.getMainLooper())

    private var listener: Listener? = null
    private var gatt: BluetoothGatt? = null
    private var scoreCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Tracks whether scanCallback is registered, so stopScan only stops once and startScan doesn't
     * start twice.
     */
    private var scanning = false
    /**
     * Set by start and cleared by stop. The retry, poll and scheduling paths check it, so nothing
     * restarts after stop.
     */
    private var running = false
    /**
     * True from a successfully queued readCharacteristic until its onCharacteristicRead arrives.
     * While it is true, requestRead reports success without issuing a second read.
     */
    private var readInFlight = false
    /**
     * Set only by notification packets. Until one arrives, pollRunnable reads on every tick.
     */
    private var notifySeen = false
    /**
     * The elapsedRealtime of the last successfully parsed packet, from either a read or a
     * notification.
     */
    private var lastPacketAt = 0L

    /**
     * The gatt == null check skips a retry that fires after a connection has already started.
     */
    private val retryRunnable = Runnable {
        if (running && gatt == null) startScan()
    }

    // Reads only when no notification has arrived yet or the last packet is stale.
    private val pollRunnable = Runnable {
        if (!running || gatt == null || scoreCharacteristic == null) return@Runnable
        val now = SystemClock.elapsedRealtime()
        // Example with POLL_MS 2500 and STALE_MS 8000: the last packet arrives at t=0 and the
        // ticks come at 2500, 5000, 7500 and 10000. Only the tick at 10000 reads, so a silent
        // notify stream can go about 10.5 s without a read.
        if (!notifySeen || now - lastPacketAt >= STALE_MS) requestRead()
        // The poll reschedules itself. The chain ends once stop() or clearResyncState cancels it,
        // or when running, gatt or scoreCharacteristic is cleared.
        schedulePoll()
    }
    /**
     * A single backup read FORCE_READ_DELAY_MS after setup. If a read is still pending,
     * requestRead returns without issuing another.
     */
    private val forceReadRunnable = Runnable {
        if (running && gatt != null) requestRead()
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Results can keep arriving after stopScan or after a connect has begun, so later
            // matches are dropped.
            if (!running || gatt != null) return
            val device = result.device
            // Unbonded devices that advertise the service are skipped, and the scan keeps running.
            if (device.bondState != BluetoothDevice.BOND_BONDED) return
            stopScan()
            listener?.onSpikeStateChanged(State.Connecting)
            try {
                // The GATT callbacks come on the main looper, with the runnables, so the plain
                // fields are only touched from one thread.
                gatt = device.connectGatt(
                    appContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK, handler
                )
            } catch (_: SecurityException) {
                // gatt stays null here, so retryRunnable's guard lets the retry scan again.
                // scanning was already cleared by stopScan.
                listener?.onSpikeStateChanged(State.Failed)
                scheduleRetry()
            }
        }

        override fun onScanFailed(errorCode: Int) {
            // Cleared so that startScan's guard doesn't block the retry.
            scanning = false
            listener?.onSpikeStateChanged(State.Failed)
            scheduleRetry()
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                listener?.onSpikeStateChanged(State.Connecting)
                // A refused discovery request drops the link, and the disconnect path then
                // retries.
                if (!gatt.discoverServices()) failAndRetry(gatt)
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // This is the only place a live connection's gatt is closed and a retry scheduled
                // after a disconnect. failAndRetry relies on this callback arriving.
                clearResyncState()
                closeGatt(gatt)
                listener?.onSpikeStateChanged(if (running) State.Scanning else State.Idle)
                scheduleRetry()
            }
        }

        @SuppressLint("MissingPermission")
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) return failAndRetry(gatt)
            val characteristic = gatt.getService(SERVICE_UUID)?.getCharacteristic(SCORE_UUID)
            if (characteristic == null) return failAndRetry(gatt)
            scoreCharacteristic = characteristic
            // Reading is a fallback only when notifications can't be enabled, so the connection
            // fails only if both fail. When the descriptor write is queued, the first read waits
            // for onDescriptorWrite. If failAndRetry runs here, the force read and poll scheduled
            // next do nothing, because scoreCharacteristic has been cleared.
            if (!enableNotifications(gatt, characteristic) && !requestRead()) failAndRetry(gatt)
            scheduleForceRead()
            schedulePoll()
        }

        @SuppressLint("MissingPermission")
        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // Only the notification-enable descriptor write advances setup. Other descriptor
            // writes are ignored.
            if (descriptor.uuid != CCCD_UUID) return
            val characteristic = descriptor.characteristic
            if (status == BluetoothGatt.GATT_SUCCESS && characteristic != null) {
                scoreCharacteristic = characteristic
                if (!requestRead()) failAndRetry(gatt)
                scheduleForceRead()
                schedulePoll()
            } else {
                failAndRetry(gatt)
            }
        }

        // The status-only overloads are the older platform callbacks that take the value from the
        // characteristic. The overloads with a value parameter are the Android 13+ forms.
        @Suppress("DEPRECATION")
        @Deprecated("Used on Android 12 and lower")
        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            if (characteristic.uuid == SCORE_UUID) {
                // Cleared before parsing, including on a failed status, so the next poll or force
                // read can issue a new read.
                readInFlight = false
                handlePacket(gatt, characteristic.value, status)
            }
        }

        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
            status: Int
        ) {
            if (characteristic.uuid == SCORE_UUID) {
                readInFlight = false
                handlePacket(gatt, value, status)
            }
        }

        @Suppress("DEPRECATION")
        @Deprecated("Used on Android 12 and lower")
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic
        ) {
            // Notifications carry no status, so they are treated as success. fromNotify marks
            // notifySeen, which slows polling to stale checks only.
            if (characteristic.uuid == SCORE_UUID) handlePacket(gatt, characteristic.value, BluetoothGatt.GATT_SUCCESS, fromNotify = true)
        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray
        ) {
            if (characteristic.uuid == SCORE_UUID) handlePacket(gatt, value, BluetoothGatt.GATT_SUCCESS, fromNotify = true)
        }
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun start() {
        // Calling start while already running does nothing.
        if (running) return
        running = true
        startScan()
    }

    @SuppressLint("MissingPermission")
    private fun enableNotifications(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic
    ): Boolean {
        // Without the descriptor this returns false, and onServicesDiscovered falls back to a
        // plain read.
        val descriptor = characteristic.getDescriptor(CCCD_UUID) ?: return false
        if (!gatt.setCharacteristicNotification(characteristic, true)) return false
        return try {
            // From API 33 writeDescriptor returns an int status code that must equal GATT_SUCCESS.
            // Older versions set the value on the descriptor and return a Boolean.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) ==
                    BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                @Suppress("DEPRECATION")
                gatt.writeDescriptor(descriptor)
            }
        } catch (_: SecurityException) {
            false
        }
    }

    @SuppressLint("MissingPermission")
    private fun requestRead(): Boolean {
        // A pending read counts as success, so callers don't fail the connection while waiting for
        // it.
        if (readInFlight) return true
        val currentGatt = gatt ?: return false
        val characteristic = scoreCharacteristic ?: return false
        return try {
            val ok = currentGatt.readCharacteristic(characteristic)
            // readInFlight is set only when the stack accepted the request. A refused read leaves
            // it false, so a later read can be tried.
            if (ok) readInFlight = true
            ok
        } catch (_: SecurityException) {
            false
        }
    }

    private fun schedulePoll() {
        // Removing the pending poll first keeps at most one poll queued.
        handler.removeCallbacks(pollRunnable)
        if (running && gatt != null) {
            handler.postDelayed(pollRunnable, POLL_MS)
        }
    }

    private fun scheduleForceRead() {
        handler.removeCallbacks(forceReadRunnable)
        // Not gated here. The runnable checks running and gatt when it fires.
        handler.postDelayed(forceReadRunnable, FORCE_READ_DELAY_MS)
    }

    /**
     * Resets per-connection read state but leaves gatt alone. Callers close or disconnect it
     * themselves.
     */
    private fun clearResyncState() {
        handler.removeCallbacks(pollRunnable)
        handler.removeCallbacks(forceReadRunnable)
        scoreCharacteristic = null
        readInFlight = false
        notifySeen = false
        lastPacketAt = 0L
    }

    @SuppressLint("MissingPermission")
    private fun startScan() {
        // Does nothing when stopped, already scanning, or connected or connecting.
        if (!running || scanning || gatt != null) return
        val adapter = manager?.adapter
        val scanner = adapter?.bluetoothLeScanner
        // Bluetooth off or no LE scanner: report Failed and try again every RETRY_MS until it
        // becomes available.
        if (adapter == null || !adapter.isEnabled || scanner == null) {
            listener?.onSpikeStateChanged(State.Failed)
            scheduleRetry()
            return
        }
        // The filter matches the advertised service UUID. Bond state is checked later, in
        // onScanResult.
        val filter = ScanFilter.Builder()
            .setServiceUuid(ParcelUuid(SERVICE_UUID))
            .build()
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
            .build()
        // Set before startScan so its guard holds, and reset if the call throws.
        scanning = true
        listener?.onSpikeStateChanged(State.Scanning)
        try {
            scanner.startScan(listOf(filter), settings, scanCallback)
        } catch (_: SecurityException) {
            scanning = false
            listener?.onSpikeStateChanged(State.Failed)
            scheduleRetry()
        }
    }

    @SuppressLint("MissingPermission")
    private fun stopScan() {
        if (!scanning) return
        try {
            manager?.adapter?.bluetoothLeScanner?.stopScan(scanCallback)
        } catch (_: SecurityException) {
        }
        // Cleared even when stopScan threw, so a later startScan isn't blocked.
        scanning = false
    }

    // Packet type 1 carries the points at bytes 2-3; type 2 carries the points at bytes 1-2 and the sets at bytes 3-4.
    private fun handlePacket(gatt: BluetoothGatt, value: ByteArray?, status: Int, fromNotify: Boolean = false) {
        // Any unusable packet drops the whole connection through failAndRetry, not just this read.
        if (status != BluetoothGatt.GATT_SUCCESS || value == null || value.isEmpty()) {
            failAndRetry(gatt)
            return
        }
        val left: Int
        val right: Int
        val leftSets: Int
        val rightSets: Int
        // The type byte is masked to 0..255. Example: [2,5,3,1,0] gives points 5–3 and sets 1–0.
        // Example: [1,9,7,4] gives points 7–4 with sets 0, and byte 1 is ignored. Masking turns a
        // byte of 0xF0 into 240, not -16.
        when (value[0].toInt() and 0xff) {
            1 -> {
                if (value.size < 4) return failAndRetry(gatt)
                left = value[2].toInt() and 0xff
                right = value[3].toInt() and 0xff
                leftSets = 0
                rightSets = 0
            }
            2 -> {
                if (value.size < 5) return failAndRetry(gatt)
                left = value[1].toInt() and 0xff
                right = value[2].toInt() and 0xff
                leftSets = value[3].toInt() and 0xff
                rightSets = value[4].toInt() and 0xff
            }
            else -> return failAndRetry(gatt)
        }
        lastPacketAt = SystemClock.elapsedRealtime()
        if (fromNotify) notifySeen = true
        listener?.onSpikeScore(left, right, leftSets, rightSets)
        // Connected is re-sent with every packet, not only on the first.
        listener?.onSpikeStateChanged(State.Connected)
    }

    @SuppressLint("MissingPermission")
    private fun failAndRetry(failedGatt: BluetoothGatt) {
        clearResyncState()
        listener?.onSpikeStateChanged(State.Failed)
        try {
            failedGatt.disconnect()
        } catch (_: SecurityException) {
            closeGatt(failedGatt)
            scheduleRetry()
        }
    }

    private fun closeGatt(closedGatt: BluetoothGatt) {
        // The identity check keeps a stale GATT object from clearing a newer connection.
        if (gatt === closedGatt) gatt = null
        closedGatt.close()
    }

    private fun scheduleRetry() {
        handler.removeCallbacks(retryRunnable)
        if (running) handler.postDelayed(retryRunnable, RETRY_MS)
    }

    @SuppressLint("MissingPermission")
    fun stop() {
        // running is cleared first so that startScan, the runnables and scheduleRetry stop acting.
        running = false
        handler.removeCallbacks(retryRunnable)
        clearResyncState()
        stopScan()
        val current = gatt
        // gatt is nulled before closing, so a later closeGatt on this object leaves the field
        // untouched.
        gatt = null
        if (current != null) {
            try {
                current.disconnect()
            } catch (_: SecurityException) {
            }
            current.close()
        }
        listener?.onSpikeStateChanged(State.Idle)
    }

    companion object {
        /**
         * SERVICE_UUID is used both for the scan filter and for the service lookup. SCORE_UUID is
         * the readable and notifiable score characteristic.
         */
        val SERVICE_UUID: UUID = UUID.fromString("7c1b1000-9235-4d8e-a801-5b79d15f3a10")
        val SCORE_UUID: UUID = UUID.fromString("7c1b1001-9235-4d8e-a801-5b79d15f3a10")
        /**
         * The standard Bluetooth Client Characteristic Configuration descriptor UUID, written to
         * turn on notifications.
         */
        private val CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        /**
         * The backup read fires 400 ms after setup, failed states wait 5000 ms before rescanning,
         * and polling ticks every 2500 ms. With notifications flowing, a read happens only when
         * the last packet is at least 8000 ms old.
         */
        private const val FORCE_READ_DELAY_MS = 400L
        private const val RETRY_MS = 5000L
        private const val POLL_MS = 2500L
        private const val STALE_MS = 8000L
    }
}
