package com.zenvetia.scoreremote.ui

import android.content.Context

/**
 * Remembers the last chosen host in the app's SharedPreferences, so that it outlives the process.
 */
class DevicePreferences(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    val lastDeviceAddress: String?
        get() = prefs.getString(KEY_LAST_DEVICE, null)

    fun hasLastDevice(): Boolean = lastDeviceAddress != null

    fun saveLastDeviceAddress(address: String) {
        prefs.edit().putString(KEY_LAST_DEVICE, address).apply()
    }

    private companion object {
        const val PREFS_NAME = "device_prefs"
        const val KEY_LAST_DEVICE = "last_device_address"
    }
}
