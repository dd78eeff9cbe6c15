package com.zenvetia.scoreremote.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.wear.compose.material.MaterialTheme
import androidx.wear.compose.material.Text
import com.zenvetia.scoreremote.R
import com.zenvetia.scoreremote.bluetooth.BleScoreSpikeClient
import com.zenvetia.scoreremote.ui.components.ScoreButton
import com.zenvetia.scoreremote.ui.theme.AppColors

/**
 * Stateless remote: the status line, the live score of the BLE score device, the two score
 * buttons and the last input's hint. The caller owns the state and handles every gesture.
 */
@Composable
fun RemoteScreen(
    statusMessage: String,
    isConnected: Boolean,
    longPressMs: Long,
    inputFeedback: RemoteFeedback?,
    inputFeedbackEvent: Long,
    spikeScoreLeft: Int?,
    spikeScoreRight: Int?,
    spikeSetLeft: Int?,
    spikeSetRight: Int?,
    spikeState: BleScoreSpikeClient.State,
    isWatch: Boolean,
    onLeftTap: () -> Unit,
    onLeftPress: () -> Unit,
    onRightTap: () -> Unit,
    onRightPress: () -> Unit,
    onButtonRelease: () -> Unit,
    onDisconnect: () -> Unit
) {
    KeepScreenOn()
    // ScoreButton's sizes shrink on the small watch screen.
    val sizeScale = if (isWatch) 0.8f else 1f

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColors.Background),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Status line; a long press on it goes back to the device list.
            Text(
                text = statusMessage,
                color = if (isConnected) AppColors.Connected else AppColors.Disconnected,
                style = MaterialTheme.typography.caption2,
                textAlign = TextAlign.Center,
                maxLines = 3,
                modifier = Modifier
                    .fillMaxWidth()
                    .pointerInput(onDisconnect) {
                        detectTapGestures(onLongPress = { onDisconnect() })
                    }
            )

            SpikeScore(
                scoreLeft = spikeScoreLeft,
                scoreRight = spikeScoreRight,
                setLeft = spikeSetLeft,
                setRight = spikeSetRight,
                state = spikeState
            )

            // Score buttons
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                ScoreButton(
                    label = "왼쪽",
                    normalColor = AppColors.LeftNormal,
                    pressedColor = AppColors.LeftPressed,
                    highlightColor = AppColors.LeftHighlight,
                    onTextColor = AppColors.TextPrimary,
                    longPressMs = longPressMs,
                    onTap = onLeftTap,
                    onPress = onLeftPress,
                    onRelease = onButtonRelease,
                    modifier = Modifier.weight(1f),
                    sizeScale = sizeScale,
                    imageRes = R.drawable.btn_score_left
                )
                ScoreButton(
                    label = "오른쪽",
                    normalColor = AppColors.RightNormal,
                    pressedColor = AppColors.RightPressed,
                    highlightColor = AppColors.RightHighlight,
                    onTextColor = AppColors.TextPrimary,
                    longPressMs = longPressMs,
                    onTap = onRightTap,
                    onPress = onRightPress,
                    onRelease = onButtonRelease,
                    modifier = Modifier.weight(1f),
                    sizeScale = sizeScale,
                    imageRes = R.drawable.btn_score_right
                )
            }

            if (inputFeedback != null) {
                // Keyed by the event counter, so a repeat of the same kind shows as a new hint.
                key(inputFeedbackEvent) {
                    FeedbackHint(inputFeedback)
                }
            }
        }
    }
}

/**
 * The points and sets once the score device has sent them, otherwise the client's state.
 */
@Composable
private fun SpikeScore(
    scoreLeft: Int?,
    scoreRight: Int?,
    setLeft: Int?,
    setRight: Int?,
    state: BleScoreSpikeClient.State
) {
    if (scoreLeft == null || scoreRight == null) {
        Text(
            text = stringResource(
                when (state) {
                    BleScoreSpikeClient.State.Scanning -> R.string.score_spike_scanning
                    BleScoreSpikeClient.State.Connecting -> R.string.score_spike_connecting
                    BleScoreSpikeClient.State.Connected -> R.string.score_spike_connected
                    BleScoreSpikeClient.State.Failed -> R.string.score_spike_retrying
                    BleScoreSpikeClient.State.Idle -> R.string.score_spike_waiting
                }
            ),
            color = AppColors.TextSecondary,
            style = MaterialTheme.typography.caption3,
            modifier = Modifier.padding(top = 4.dp)
        )
        return
    }
    Row(
        modifier = Modifier.padding(top = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = scoreLeft.toString(),
            color = AppColors.LeftHighlight,
            style = MaterialTheme.typography.title2,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = if (setLeft != null && setRight != null) {
                stringResource(R.string.score_spike_sets, setLeft, setRight)
            } else {
                stringResource(R.string.score_spike_sets_empty)
            },
            color = AppColors.TextSecondary,
            style = MaterialTheme.typography.caption3
        )
        Text(
            text = scoreRight.toString(),
            color = AppColors.RightHighlight,
            style = MaterialTheme.typography.title2,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
private fun FeedbackHint(feedback: RemoteFeedback) {
    val (text, color) = when (feedback) {
        RemoteFeedback.LeftPlus -> R.string.feedback_left_plus to AppColors.LeftHighlight
        RemoteFeedback.LeftMinus -> R.string.feedback_left_minus to AppColors.LeftHighlight
        RemoteFeedback.RightPlus -> R.string.feedback_right_plus to AppColors.RightHighlight
        RemoteFeedback.RightMinus -> R.string.feedback_right_minus to AppColors.RightHighlight
        RemoteFeedback.Disconnected -> R.string.feedback_disconnected to AppColors.Disconnected
    }
    Text(
        text = stringResource(text),
        color = color,
        style = MaterialTheme.typography.caption1,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 4.dp)
    )
}
