package com.zenvetia.scoreremote.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

/**
 * Asks for the runtime permissions that the BLE scan and the HID link need, and reports whether all
 * of them are held: at once when they were granted before, otherwise after the user answers.
 */
@Composable
fun RequestBluetoothPermissions(onPermissionsGranted: (Boolean) -> Unit) {
    val context = LocalContext.current
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        // A dismissed request returns no answers, which counts as a denial.
        onPermissionsGranted(BLUETOOTH_PERMISSIONS.all { result[it] == true })
    }
    LaunchedEffect(Unit) {
        val held = BLUETOOTH_PERMISSIONS.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
        if (held) onPermissionsGranted(true) else launcher.launch(BLUETOOTH_PERMISSIONS)
    }
}

private val BLUETOOTH_PERMISSIONS: Array<String> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    } else {
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }
