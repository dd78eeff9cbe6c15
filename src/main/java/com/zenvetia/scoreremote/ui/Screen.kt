/*
 * The two screens MainViewModel switches between, device picker and remote.
 */
package com.zenvetia.scoreremote.ui

enum class Screen { DeviceList, Remote }
