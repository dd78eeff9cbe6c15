/*
 * Kinds of short-lived input feedback set by MainViewModel's button handlers.
 */
package com.zenvetia.scoreremote.ui

enum class RemoteFeedback {
    LeftPlus, LeftMinus, RightPlus, RightMinus, Disconnected
}
