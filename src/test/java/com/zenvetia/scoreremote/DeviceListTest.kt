package com.zenvetia.scoreremote

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.zenvetia.scoreremote.TestBluetooth.bond
import com.zenvetia.scoreremote.ui.MainActivity
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceListTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() = TestBluetooth.setUp()

    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun listsBondedDevicesByNameOrAddressAndRefreshes() {
        bond("AA:00:00:00:00:01" to "Tablet", "AA:00:00:00:00:02" to "Desk PC", "00:00:00:00:00:03" to null)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("연결할 기기를 선택하세요.").assertExists()
            compose.onNodeWithText("이름 없음").assertExists()
            assertTrue(top("00:00:00:00:00:03") < top("Desk PC"))
            assertTrue(top("Desk PC") < top("Tablet"))

            bond("AA:00:00:00:00:01" to "Tablet", "AA:00:00:00:00:04" to "Laptop")
            compose.onNodeWithText("Laptop").assertDoesNotExist()
            compose.onNodeWithText("새로고침").performClick()
            compose.onNodeWithText("Laptop").assertExists()
            compose.onNodeWithText("Desk PC").assertDoesNotExist()
        }
    }

    @Test
    fun showsThePairingHintWithoutBondedDevices() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("페어링된 기기 없음").assertExists()
            compose.onNodeWithText("페어링된 기기가 없습니다.\n워치 설정에서 태블릿/PC와 페어링하세요.").assertExists()
        }
    }
}
