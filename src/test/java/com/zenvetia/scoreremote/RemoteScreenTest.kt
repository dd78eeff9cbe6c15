/*
 * Checks with Robolectric that opening a bonded tablet from the device list sets keep-screen-on on
 * the window, and that Back then leaves the activity running with the tablet's status text still
 * on screen.
 */
package com.zenvetia.scoreremote

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import com.zenvetia.scoreremote.TestBluetooth.bond
import com.zenvetia.scoreremote.TestBluetooth.hidHost
import com.zenvetia.scoreremote.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() = TestBluetooth.setUp()

    /**
     * Walks the view tree depth-first and returns true if this view or any descendant has
     * keepScreenOn set, because the flag may sit on a child view rather than on the decor view.
     */
    private fun View.keepsScreenOn(): Boolean =
        keepScreenOn || (this is ViewGroup && children.any { it.keepsScreenOn() })

    @Test
    fun remoteKeepsTheScreenOnAndSwallowsBack() {
        bond("AA:00:00:00:00:01" to "Tablet")
        // Installs a mock HID_DEVICE proxy so that the app's profile request gets a host before
        // launch.
        hidHost()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { assertEquals(false, it.window.decorView.keepsScreenOn()) }
            // Clicking the device name opens the remote screen, and waitForIdle lets composition
            // and the window flag settle before the second check.
            compose.onNodeWithText("Tablet").performClick()
            compose.waitForIdle()
            scenario.onActivity {
                assertEquals(true, it.window.decorView.keepsScreenOn())
                // Back is sent straight to the dispatcher, so isFinishing staying false shows that
                // the remote screen consumed it.
                it.onBackPressedDispatcher.onBackPressed()
                assertEquals(false, it.isFinishing)
            }
            compose.onNodeWithText("Tablet 연결 중…").assertExists()
        }
    }
}
