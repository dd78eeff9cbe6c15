/*
 * Renders one score control for a Wear OS screen, either as a drawable image with a caption or as
 * a gradient box with a label and hints. One pointer handler tells a tap from a hold by timing: a
 * coroutine timer started on touch-down fires the hold callback, and the lift or cancel result
 * then picks the closing callback. Two remembered flags drive the shrink animation, background
 * colour and highlight border, and sizeScale resizes all dimensions together.
 */
package com.zenvetia.scoreremote.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.wear.compose.material.MaterialTheme
import androidx.wear.compose.material.Text
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A single score button.
 *
 * Gestures:
 *  - Tap (short press): [onTap]  → +1
 *  - Long press (held for [longPressMs] ms): [onPress] → −1
 *  - Release after hold: [onRelease]
 *
 * The gesture is implemented with a custom pointerInput block.
 */
@Composable
fun ScoreButton(
    label: String,
    normalColor: Color,
    pressedColor: Color,
    highlightColor: Color,
    onTextColor: Color,
    longPressMs: Long,
    onTap: () -> Unit,
    onPress: () -> Unit,
    onRelease: () -> Unit,
    modifier: Modifier = Modifier,
    sizeScale: Float = 1f,
    /** 그래픽 버튼 리소스. null 이면 그라디언트 버튼 렌더. */
    @DrawableRes imageRes: Int? = null
) {
    // Timer coroutines run in this composition-bound scope so the countdown proceeds while the
    // gesture block is suspended waiting for the lift.
    val scope = rememberCoroutineScope()
    // Once the timer fires, isLongPressing is true and isPressed false, so at most one flag is
    // set; both return to false when the gesture ends.
    var isLongPressing by remember { mutableStateOf(false) }
    var isPressed by remember { mutableStateOf(false) }

    // Scale animation: scale down while held
    val scale by animateFloatAsState(
        targetValue = when {
            // Long press is checked first, so a held button shrinks further than a just-touched
            // one.
            isLongPressing -> 0.94f
            isPressed -> 0.96f
            else -> 1.0f
        },
        animationSpec = tween(durationMillis = 100),
        label = "scoreButtonScale"
    )

    val baseColor = when {
        isLongPressing -> pressedColor
        isPressed -> pressedColor.copy(alpha = 0.9f)
        else -> normalColor
    }

    // With sizeScale 1.5 the corners become 30dp, the label 39sp and the padding 21dp by 9dp.
    val shape = RoundedCornerShape(20.dp * sizeScale)

    val labelSp = (26f * sizeScale).sp
    val contentPaddingV = 14.dp * sizeScale
    val contentPaddingH = 6.dp * sizeScale

    // Shared gesture modifier used by both the graphic and gradient variants.
    val gesture = Modifier.pointerInput(longPressMs) {
        awaitEachGesture {
            // Passing false lets a touch start the gesture even if another handler already
            // consumed the down event.
            awaitFirstDown(requireUnconsumed = false)
            isPressed = true
            // Written by the timer coroutine and read after the wait to choose between the tap and
            // release paths.
            var longPressFired = false
            val pressJob = scope.launch {
                delay(longPressMs)
                longPressFired = true
                isLongPressing = true
                isPressed = false
                onPress()
            }
            // Wait for finger-up; a long press is decided by elapsed time.
            val upEvent = waitForUpOrCancellation()
            // If the finger lifts before the delay ends, cancelling here keeps onPress from
            // running; if the timer already fired, this has no effect.
            pressJob.cancel()
            isPressed = false
            isLongPressing = false
            // With longPressMs 500, lifting at 300ms calls only onTap, while lifting at 800ms
            // calls onPress at 500ms and onRelease on lift. A cancelled gesture (null) calls
            // onRelease whether or not onPress ran.
            if (upEvent != null) {
                if (longPressFired) {
                    onRelease()
                } else {
                    onTap()
                }
            } else {
                onRelease()
            }
        }
    }

    // The early return at the end of this branch keeps the gradient box from also being drawn.
    if (imageRes != null) {
        // ── 그래픽 버튼 렌더 ───────────────────────────
        Column(
            modifier = modifier
                .scale(scale)
                .semantics { contentDescription = label }
                .then(gesture),
            verticalArrangement = Arrangement.spacedBy(2.dp * sizeScale),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                modifier = Modifier.fillMaxWidth().aspectRatio(1f)
                    .then(if (isLongPressing) Modifier.border(2.dp, highlightColor, shape) else Modifier),
                contentAlignment = Alignment.Center
            ) {
                // No description here because the enclosing Column already exposes label to
                // accessibility.
                Image(
                    painter = painterResource(imageRes),
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth(),
                    contentScale = ContentScale.Fit
                )
            }
            // Only the hold hint appears in this variant; the label itself is not drawn.
            Text(
                text = "길게 −1",
                style = MaterialTheme.typography.caption3,
                color = onTextColor.copy(alpha = 0.65f),
                textAlign = TextAlign.Center
            )
        }
        return
    }

    // ── 폴백: 그라디언트 버튼 렌더 ───────────────────────────────
    Box(
        modifier = modifier
            .scale(scale)
            .clip(shape)
            .then(if (isLongPressing) Modifier.border(2.dp, highlightColor, shape) else Modifier)
            .background(
                Brush.verticalGradient(
                    colors = listOf(highlightColor.copy(alpha = 0.35f), baseColor, pressedColor)
                ),
                shape
            )
            .semantics { contentDescription = label }
            .then(gesture)
            .padding(horizontal = contentPaddingH, vertical = contentPaddingV),
        contentAlignment = Alignment.Center
    ) {
        // The background gradient runs from a faint highlight through baseColor to pressedColor,
        // so only the middle band follows the press state; the gesture sits before the padding, so
        // padded space also responds to touch.
        Column(
            verticalArrangement = Arrangement.spacedBy(2.dp * sizeScale),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = label,
                fontSize = labelSp,
                fontWeight = FontWeight.Bold,
                color = onTextColor
            )
            Text(
                text = "탭 +1",
                style = MaterialTheme.typography.caption2,
                color = onTextColor.copy(alpha = 0.85f)
            )
            Text(
                text = "길게 −1",
                style = MaterialTheme.typography.caption3,
                color = onTextColor.copy(alpha = 0.65f),
                textAlign = TextAlign.Center
            )
        }
    }
}
