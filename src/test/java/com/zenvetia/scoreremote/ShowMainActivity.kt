/*
 * Renders the main screen headless so it can be looked at. It grants permissions, switches the
 * adapter on and bonds the devices parsed from a system property. It then launches MainActivity,
 * prints every text and content description in the semantics tree, and saves a PNG of the root.
 * NATIVE graphics mode is what lets captureToImage draw real pixels in Robolectric.
 */
package com.zenvetia.scoreremote

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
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
        TestBluetooth.setUp()
        // Unlike the tests, this run switches the adapter on before the launch.
        shadowOf(TestBluetooth.adapter).setEnabled(true)
        // Trace: "AA:00:00:00:00:01=Tablet,AA:00:00:00:00:02=" gives ("AA:00:00:00:00:01",
        // "Tablet") and ("AA:00:00:00:00:02", null). An entry with no '=' also gets a null name,
        // because substringAfter falls back to "". Blank entries, from an unset property or a
        // trailing comma, are dropped.
        val devices = System.getProperty("devices").orEmpty().split(',').filter { it.isNotBlank() }.map {
            it.substringBefore('=').trim() to it.substringAfter('=', "").trim().ifEmpty { null }
        }
        // With no property, bond gets no pairs and the bonded set is left empty.
        TestBluetooth.bond(*devices.toTypedArray())

        ActivityScenario.launch(MainActivity::class.java).use {
            // Waits for composition, so the semantics tree read next is complete.
            compose.waitForIdle()
            val root = compose.onRoot().fetchSemanticsNode()
            println("MainActivity shows:")
            printTexts(root)
            // The path is relative to the working directory, so the target directory must already
            // exist or outputStream throws.
            val png = File("target/main-activity.png")
            // For PNG the quality argument of Bitmap.compress is ignored, because the format is
            // lossless.
            png.outputStream().use { out ->
                compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, out)
            }
            println("Screen written to ${png.absolutePath}")
        }
    }

    /**
     * Prints depth-first, each node before its children, with text lines plain and content
     * descriptions in brackets, so the output follows the tree's order.
     */
    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  $it") }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("  [$it]") }
        node.children.forEach(::printTexts)
    }
}
