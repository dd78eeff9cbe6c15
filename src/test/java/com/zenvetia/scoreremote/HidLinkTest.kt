package com.zenvetia.scoreremote

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHidDevice
import android.bluetooth.BluetoothProfile
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import com.zenvetia.scoreremote.TestBluetooth.adapter
import com.zenvetia.scoreremote.TestBluetooth.bond
import com.zenvetia.scoreremote.TestBluetooth.callback
import com.zenvetia.scoreremote.TestBluetooth.connect
import com.zenvetia.scoreremote.TestBluetooth.hidHost
import com.zenvetia.scoreremote.TestBluetooth.idle
import com.zenvetia.scoreremote.ui.MainActivity
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.anyInt
import org.mockito.ArgumentMatchers.eq
import org.mockito.Mockito.atLeast
import org.mockito.Mockito.doAnswer
import org.mockito.Mockito.never
import org.mockito.Mockito.timeout
import org.mockito.Mockito.verify
import org.mockito.Mockito.`when`
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HidLinkTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var host: BluetoothHidDevice
    private lateinit var tablet: BluetoothDevice

    @Before
    fun setUp() {
        TestBluetooth.setUp()
        shadowOf(adapter).setEnabled(true)
        tablet = bond("AA:00:00:00:00:01" to "Tablet").single()
        host = hidHost()
    }

    private fun launchAndChooseTablet(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also {
            compose.onNodeWithText("Tablet").performClick()
            compose.onNodeWithText("Tablet 연결 중…").assertExists()
        }

    /** The reports sent to the tablet so far, in order, once [last] is among them. */
    private fun reports(last: ByteArray): List<ByteArray> {
        verify(host, timeout(2000).atLeastOnce()).sendReport(tablet, 2, last)
        val captor = ArgumentCaptor.forClass(ByteArray::class.java)
        verify(host, atLeast(1)).sendReport(eq(tablet), anyInt(), captor.capture())
        return captor.allValues
    }

    @Test
    fun registersThenConnectsTheChosenHostAndFollowsItsState() {
        launchAndChooseTablet().use {
            callback(host)
            verify(host, never()).connect(tablet)
            connect(host, tablet)
            compose.onNodeWithText("Tablet 연결됨").assertExists()

            `when`(host.connectedDevices).thenReturn(emptyList())
            callback(host).onConnectionStateChanged(tablet, BluetoothProfile.STATE_DISCONNECTED)
            idle()
            compose.onNodeWithText("연결 끊김").assertExists()

            adapter.closeProfileProxy(BluetoothProfile.HID_DEVICE, host)
            compose.onNodeWithText("HID 서비스를 사용할 수 없습니다.").assertExists()
        }
    }

    @Test
    fun tapAndHoldSendPressAndReleaseReports() {
        launchAndChooseTablet().use {
            connect(host, tablet)
            compose.onNodeWithContentDescription("왼쪽").performClick()
            compose.onNodeWithText("왼쪽 +1").assertExists()
            idle(700)
            compose.onNodeWithText("왼쪽 +1").assertDoesNotExist()
            val tap = reports(byteArrayOf(0, 0, 0, 0))
            assertArrayEquals(byteArrayOf(1, 0, 0, 0), tap.first())
            assertArrayEquals(byteArrayOf(0, 0, 0, 0), tap.last())

            val right = compose.onNodeWithContentDescription("오른쪽")
            right.performTouchInput { down(center) }
            compose.mainClock.advanceTimeBy(700)
            compose.onNodeWithText("오른쪽 −1").assertExists()
            idle(500)
            verify(host, timeout(2000).atLeast(3)).sendReport(tablet, 2, byteArrayOf(2, 0, 0, 0))
            right.performTouchInput { up() }
            idle()
            verify(host, timeout(2000).times(2)).sendReport(tablet, 2, byteArrayOf(0, 0, 0, 0))
        }
    }

    @Test
    fun aReleaseWaitsForAPressStillBeingSent() {
        val release = byteArrayOf(0, 0, 0, 0)
        val released = CountDownLatch(1)
        val pressesBeingSent = AtomicInteger()
        var overtook = false
        // A press report stays in sendReport until the release comes, or for two seconds.
        doAnswer {
            pressesBeingSent.incrementAndGet()
            released.await(2, TimeUnit.SECONDS)
            pressesBeingSent.decrementAndGet()
            true
        }.`when`(host).sendReport(tablet, 2, byteArrayOf(2, 0, 0, 0))
        doAnswer {
            overtook = pressesBeingSent.get() > 0
            released.countDown()
            true
        }.`when`(host).sendReport(tablet, 2, release)
        launchAndChooseTablet().use {
            connect(host, tablet)
            val right = compose.onNodeWithContentDescription("오른쪽")
            right.performTouchInput { down(center) }
            compose.mainClock.advanceTimeBy(700)
            verify(host, timeout(2000).atLeastOnce()).sendReport(tablet, 2, byteArrayOf(2, 0, 0, 0))
            right.performTouchInput { up() }
            idle()
            assertTrue(released.await(5, TimeUnit.SECONDS))
            assertFalse(overtook)
        }
    }

    @Test
    fun sendsNothingWithoutAHost() {
        launchAndChooseTablet().use {
            compose.onNodeWithContentDescription("왼쪽").performClick()
            compose.onNodeWithText("연결되지 않음").assertExists()
            idle(700)
            compose.onNodeWithText("연결되지 않음").assertExists()
            idle(600)
            compose.onNodeWithText("연결되지 않음").assertDoesNotExist()
            verify(host, never()).sendReport(any(), anyInt(), any())
        }
    }

    @Test
    fun leavingDisconnectsAndShutdownUnregisters() {
        val scenario = launchAndChooseTablet()
        connect(host, tablet)
        compose.onNodeWithText("Tablet 연결됨").performTouchInput { longClick() }
        compose.onNodeWithText("연결할 기기를 선택하세요.").assertExists()
        verify(host).disconnect(tablet)

        assertTrue(shadowOf(adapter.bluetoothLeScanner).activeScans.isNotEmpty())
        scenario.close()
        verify(host).unregisterApp()
        assertTrue(shadowOf(adapter.bluetoothLeScanner).activeScans.isEmpty())
    }
}
