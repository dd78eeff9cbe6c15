package com.zenvetia.scoreremote

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zenvetia.scoreremote.ui.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): runs MainActivity in Robolectric, the app's Android host here, with the
 * Bluetooth permissions granted and the bonded devices given as -Ddevices=ADDRESS=NAME,... (an
 * empty NAME bonds a device with no name). Prints the text that the screen shows and writes it to
 * target/main-activity.png. Not one of the tests: surefire runs it only when named by -Dtest.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShowMainActivity {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun show() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val devices = System.getProperty("devices").orEmpty().split(',').filter { it.isNotBlank() }.map {
            val address = it.substringBefore('=').trim()
            val name = it.substringAfter('=', "").trim()
            adapter.getRemoteDevice(address).also { device -> shadowOf(device).setName(name.ifEmpty { null }) }
        }
        shadowOf(adapter).setBondedDevices(devices.toSet())

        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForIdle()
            val root = compose.onRoot().fetchSemanticsNode()
            println("MainActivity shows:")
            printTexts(root)
            val png = File("target/main-activity.png")
            png.outputStream().use { out ->
                compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, out)
            }
            println("Screen written to ${png.absolutePath}")
        }
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  $it") }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("  [$it]") }
        node.children.forEach(::printTexts)
    }
}
