/*
 * Shared fixture for the Robolectric tests, a fake Bluetooth stack whose bonded set and HID_DEVICE
 * proxy are set per test. Tests call setUp first, then bond and hidHost before launching the
 * activity. callback and connect then replay what the host would report, and idle drains the main
 * looper so the app's reactions have run before anything is verified.
 */
package com.zenvetia.scoreremote

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHidDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.zenvetia.scoreremote.bluetooth.HidConstants
import java.time.Duration
import org.mockito.ArgumentCaptor
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.eq
import org.mockito.ArgumentMatchers.isNull
import org.mockito.Mockito.mock
import org.mockito.Mockito.verify
import org.mockito.Mockito.`when`
import org.robolectric.Shadows.shadowOf

/**
 * Test helper: Robolectric's Bluetooth shadows, with a Mockito mock of BluetoothHidDevice as the
 * HID_DEVICE proxy, play the paired PC or tablet.
 */
object TestBluetooth {
    /**
     * These are getters rather than stored values, so each read returns the current test's
     * Application and adapter.
     */
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val adapter: BluetoothAdapter get() = app.getSystemService(BluetoothManager::class.java)!!.adapter

    val permissions = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

    /**
     * Each test starts with the permissions granted. Robolectric gives each test a new Application,
     * but the view model factory keeps the first one in a static field: it is dropped here.
     */
    fun setUp() {
        shadowOf(app).grantPermissions(*permissions)
        // Reflection on the private static field: set with a null receiver, so the next factory
        // lookup builds one for the new Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }
            .set(null, null)
    }

    /** Bonds exactly these (address, name) devices; a null name is a device with no name. */
    fun bond(vararg devices: Pair<String, String?>): List<BluetoothDevice> {
        // Each call replaces the whole bonded set rather than adding to it, so devices bonded
        // earlier in the same test are dropped.
        val bonded = devices.map { (address, name) ->
            adapter.getRemoteDevice(address).also {
                shadowOf(it).setName(name)
                shadowOf(it).setBondState(BluetoothDevice.BOND_BONDED)
            }
        }
        shadowOf(adapter).setBondedDevices(bonded.toSet())
        return bonded
    }

    /**
     * Each call installs a fresh mock in place of the previous proxy, so only calls made after it
     * reach the new mock.
     */
    fun hidHost(): BluetoothHidDevice =
        mock(BluetoothHidDevice::class.java).also { shadowOf(adapter).setProfileProxy(BluetoothProfile.HID_DEVICE, it) }

    /** The callback that the app registered on the host with its SDP record. */
    fun callback(host: BluetoothHidDevice): BluetoothHidDevice.Callback {
        val captor = ArgumentCaptor.forClass(BluetoothHidDevice.Callback::class.java)
        // verify also fails the test if registerApp was never called, or was called more than
        // once, with these arguments. The captor then holds the Callback that was passed.
        verify(host).registerApp(eq(HidConstants.SDP_RECORD), isNull(), eq(HidConstants.QOS_OUT), any(), captor.capture())
        return captor.value
    }

    /** The host reports the app registered, then accepts [device] once the app asks for it. */
    fun connect(host: BluetoothHidDevice, device: BluetoothDevice) {
        // Order matters. Registration is reported first, and idle lets the app issue connect. The
        // stubs are set before the state callback, so any query the app makes while handling it
        // already sees the device connected.
        callback(host).onAppStatusChanged(null, true)
        idle()
        verify(host).connect(device)
        `when`(host.connectedDevices).thenReturn(listOf(device))
        `when`(host.getConnectionState(device)).thenReturn(BluetoothProfile.STATE_CONNECTED)
        callback(host).onConnectionStateChanged(device, BluetoothProfile.STATE_CONNECTED)
        idle()
    }

    /**
     * Runs what the main looper holds and what falls due in the next [ms] milliseconds, in steps
     * that give the reports sent on Dispatchers.IO time to hand back to the main thread.
     */
    fun idle(ms: Long = 0) {
        var left = ms
        do {
            // Trace for idle(60): steps of 25, 25 and then 10 ms, as left goes 60, 35, 10, -15 and
            // stops. idle(0) makes one zero-length pass that runs only what is already due. The 10
            // ms sleep gives IO-thread work time to post back to the looper.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(left, 25)))
            Thread.sleep(10)
            left -= 25
        } while (left > 0)
    }
}
