package com.zenvetia.scoreremote

import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import com.zenvetia.scoreremote.TestBluetooth.adapter
import com.zenvetia.scoreremote.TestBluetooth.app
import com.zenvetia.scoreremote.TestBluetooth.bond
import com.zenvetia.scoreremote.TestBluetooth.permissions
import com.zenvetia.scoreremote.ui.MainActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() {
        TestBluetooth.setUp()
        shadowOf(app).denyPermissions(*permissions)
        shadowOf(adapter).setEnabled(true)
        // As on Android 12 and later, a bonded device's name can't be read before the grant.
        bond("AA:00:00:00:00:01" to "Tablet", "AA:00:00:00:00:03" to "Phone")
            .forEach { shadowOf(it).setShouldThrowSecurityExceptions(true) }
    }

    /**
     * Starts the app, which lists nothing before the grant, bonds a laptop while it asks, and
     * answers the request with [granted].
     */
    private fun answer(granted: Boolean) = ActivityScenario.launch(MainActivity::class.java).use { scenario ->
        compose.onNodeWithText("페어링된 기기가 없습니다.", substring = true).assertExists()
        bond("AA:00:00:00:00:01" to "Tablet", "AA:00:00:00:00:02" to "Laptop")
        scenario.onActivity {
            val request = shadowOf(it).lastRequestedPermission
            assertArrayEquals(permissions, request.requestedPermissions)
            if (granted) shadowOf(app).grantPermissions(*permissions)
            val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            // The system's answer; ComponentActivity hands it on to the Activity Result API.
            @Suppress("DEPRECATION")
            it.onRequestPermissionsResult(request.requestCode, permissions, IntArray(permissions.size) { result })
        }
        compose.waitForIdle()
        assertEquals(granted, shadowOf(adapter.bluetoothLeScanner).activeScans.isNotEmpty())
        val laptop = compose.onNodeWithText("Laptop")
        if (granted) laptop.assertExists() else laptop.assertDoesNotExist()
    }

    @Test
    fun aGrantReadsTheListAgainAndStartsTheScoreClient() {
        answer(granted = true)
    }

    @Test
    fun aDenialStartsNothing() {
        answer(granted = false)
    }
}
