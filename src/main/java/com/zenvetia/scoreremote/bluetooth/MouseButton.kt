package com.zenvetia.scoreremote.bluetooth

/**
 * The mouse buttons that the score buttons press: LEFT is bit 0 and RIGHT bit 1 of the report's
 * button byte.
 */
enum class MouseButton { LEFT, RIGHT }
