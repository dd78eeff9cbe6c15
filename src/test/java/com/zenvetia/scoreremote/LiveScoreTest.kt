package com.zenvetia.scoreremote

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.zenvetia.scoreremote.TestBluetooth.adapter
import com.zenvetia.scoreremote.TestBluetooth.bond
import com.zenvetia.scoreremote.TestBluetooth.idle
import com.zenvetia.scoreremote.bluetooth.BleScoreSpikeClient.Companion.SCORE_UUID
import com.zenvetia.scoreremote.bluetooth.BleScoreSpikeClient.Companion.SERVICE_UUID
import com.zenvetia.scoreremote.ui.MainActivity
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Robolectric's LE scanner and GATT shadows play the BLE score device. */
@RunWith(RobolectricTestRunner::class)
class LiveScoreTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val score = BluetoothGattCharacteristic(
        SCORE_UUID,
        BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_READ,
    )
    private lateinit var spike: BluetoothDevice

    @Before
    fun setUp() {
        TestBluetooth.setUp()
        shadowOf(adapter).setEnabled(true)
        TestBluetooth.hidHost()
        spike = bond("AA:00:00:00:00:01" to "Tablet", "AA:00:00:00:00:09" to "Spike")[1]
        score.addDescriptor(
            BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE)
        )
        val service = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(score)
        shadowOf(spike).setGattConnectionInterceptor { gatt ->
            shadowOf(gatt).addDiscoverableService(service)
            shadowOf(gatt).allowCharacteristicNotification(score)
        }
    }

    @Suppress("DEPRECATION")
    private fun advertisement() = ScanResult(spike, advertising(), -50, 0L)

    /** Advertising data that lists SERVICE_UUID among the complete 128-bit service UUIDs. */
    private fun advertising(): ScanRecord {
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(SERVICE_UUID.leastSignificantBits).putLong(SERVICE_UUID.mostSignificantBits).array()
        return ScanRecord.parseFromBytes(byteArrayOf(17, 7) + uuid)
    }

    @Test
    fun showsEachPacketAndDropsTheLinkOnABadOne() {
        shadowOf(adapter.bluetoothLeScanner).addScanResult(advertisement())
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Tablet").performClick()
            compose.onNodeWithText("점수기 연결 중…").assertExists()
            val gatt = shadowOf(spike).bluetoothGatts.single()
            @Suppress("DEPRECATION")
            score.value = byteArrayOf(2, 3, 7, 1, 0)
            shadowOf(gatt).notifyConnection(spike.address)
            compose.onNodeWithText("3").assertExists()
            compose.onNodeWithText("7").assertExists()
            compose.onNodeWithText("세트 1 : 0").assertExists()

            shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, score, byteArrayOf(1, 0, 4, 5))
            compose.onNodeWithText("4").assertExists()
            compose.onNodeWithText("5").assertExists()
            compose.onNodeWithText("세트 0 : 0").assertExists()

            shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, score, byteArrayOf(3, 0, 4, 5, 0))
            compose.onNodeWithText("4").assertDoesNotExist()
            compose.onNodeWithText("점수기 찾는 중…").assertExists()
            assertFalse(shadowOf(gatt).isConnected)
            assertTrue(shadowOf(gatt).isClosed)
            idle(5000)
            assertEquals(2, shadowOf(spike).bluetoothGatts.size)
        }
    }

    @Test
    fun ignoresUnbondedAdvertisersAndDropsAShortPacket() {
        shadowOf(spike).setBondState(BluetoothDevice.BOND_NONE)
        shadowOf(adapter.bluetoothLeScanner).addScanResult(advertisement())
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Spike").assertExists()
            val scan = shadowOf(adapter.bluetoothLeScanner).activeScans.single()
            assertTrue(shadowOf(spike).bluetoothGatts.isEmpty())

            shadowOf(spike).setBondState(BluetoothDevice.BOND_BONDED)
            scan.scanCallback()!!.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement())
            assertTrue(shadowOf(adapter.bluetoothLeScanner).activeScans.isEmpty())
            val gatt = shadowOf(spike).bluetoothGatts.single()
            @Suppress("DEPRECATION")
            score.value = byteArrayOf(1, 0, 4)
            shadowOf(gatt).notifyConnection(spike.address)
            assertTrue(shadowOf(gatt).isClosed)
            compose.onNodeWithText("4").assertDoesNotExist()
        }
    }
}
