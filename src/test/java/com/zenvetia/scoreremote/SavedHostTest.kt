/*
 * Checks that a host chosen once is remembered across launches. The @Before picks Tablet in a
 * first activity and closes it, then each test launches a fresh one. One test expects a connect to
 * the saved address once the host reports the app registered. The other empties the bonded set and
 * expects the not-found message.
 */
package com.zenvetia.scoreremote

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.zenvetia.scoreremote.TestBluetooth.bond
import com.zenvetia.scoreremote.TestBluetooth.callback
import com.zenvetia.scoreremote.TestBluetooth.hidHost
import com.zenvetia.scoreremote.TestBluetooth.idle
import com.zenvetia.scoreremote.ui.MainActivity
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.verify
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SavedHostTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun chooseTablet() {
        TestBluetooth.setUp()
        bond("AA:00:00:00:00:01" to "Tablet")
        hidHost()
        // This launch only serves to pick and save Tablet, and `use` closes it before each test's
        // own launch.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Tablet").performClick()
        }
    }

    @Test
    fun aNewStartReconnectsTheSavedHost() {
        // A new mock proxy for the second launch, so the verify and callback below see only calls
        // from this activity.
        val host = hidHost()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Tablet 연결 중…").assertExists()
            // Reports the app as registered, with no plugged device, which is the point at which
            // the app is expected to connect to the saved device.
            callback(host).onAppStatusChanged(null, true)
            idle()
            verify(host).connect(TestBluetooth.adapter.getRemoteDevice("AA:00:00:00:00:01"))
        }
    }

    @Test
    fun aSavedHostNoLongerBondedIsReported() {
        // bond() with no arguments replaces the bonded set with an empty one, so the saved address
        // is no longer bonded.
        bond()
        hidHost()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("저장된 기기를 찾을 수 없습니다.\n상단 길게 눌러 기기 변경").assertExists()
        }
    }
}
