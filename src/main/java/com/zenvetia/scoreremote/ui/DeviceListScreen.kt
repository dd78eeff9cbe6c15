/*
 * Draws a watch screen for choosing a Bluetooth device: a header with the app name and a status
 * line, then either a scrolling list of devices or an empty-state hint, and a refresh button
 * below. The screen holds no state of its own. The caller supplies the device list and status text
 * and receives taps through onDeviceClick and onRefresh, so the screen changes only when the
 * caller recomposes it with new values. Each device is drawn by DeviceCard, and EmptyDevicesHint
 * takes the list's place when there are no devices.
 */
package com.zenvetia.scoreremote.ui

import android.bluetooth.BluetoothDevice
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.wear.compose.foundation.lazy.ScalingLazyColumn
import androidx.wear.compose.material.Button
import androidx.wear.compose.material.ChipDefaults
import androidx.wear.compose.material.Chip
import androidx.wear.compose.material.MaterialTheme
import androidx.wear.compose.material.Text
import com.zenvetia.scoreremote.R
import com.zenvetia.scoreremote.ui.theme.AppColors

/**
 * Stateless entry point. Whatever devices and statusMessage hold at recomposition is drawn as is,
 * and the refresh button only calls onRefresh without changing anything itself.
 */
@Composable
fun DeviceListScreen(
    devices: List<BluetoothDevice>,
    statusMessage: String,
    onDeviceClick: (BluetoothDevice) -> Unit,
    onRefresh: () -> Unit
) {
    // The outer Box fills the screen with the app background, so areas the column leaves empty
    // still show AppColors.Background.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColors.Background),
        contentAlignment = Alignment.TopStart
    ) {
        // The inner Column stacks header, list or hint, and button. Its 12 dp horizontal padding
        // narrows every child, including the full-width chips and button.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 12.dp, vertical = 8.dp)
        ) {
            // Header
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = stringResource(R.string.app_name),
                    color = AppColors.TextPrimary,
                    style = MaterialTheme.typography.title3,
                    fontWeight = FontWeight.SemiBold
                )
                // The status text is capped at three centred lines so a long message cannot push
                // the list and button off the screen.
                Text(
                    text = statusMessage,
                    color = AppColors.TextSecondary,
                    style = MaterialTheme.typography.caption2,
                    textAlign = TextAlign.Center,
                    maxLines = 3,
                    modifier = Modifier.padding(top = 4.dp)
                )
            }

            // Both branches take weight(1f), so the middle area absorbs all height left after the
            // header and button. This keeps the refresh button at the bottom whether the list is
            // empty or full.
            if (devices.isEmpty()) {
                // Empty state
                EmptyDevicesHint(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                )
            } else {
                // Device list
                ScalingLazyColumn(
                    modifier = Modifier
                        .weight(1f),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Items are keyed by Bluetooth address, so a row keeps its identity when the
                    // list is refreshed or reordered. Keys must be unique, so the same address
                    // must not appear twice in devices.
                    items(
                        count = devices.size,
                        key = { index -> devices[index].address }
                    ) { index ->
                        val device = devices[index]
                        // BluetoothDevice.name can be null. Such devices show a fixed placeholder
                        // label, and the address is always shown on the line below.
                        DeviceCard(
                            name = device.name ?: "이름 없음",
                            address = device.address,
                            onClick = { onDeviceClick(device) }
                        )
                    }
                }
            }

            // Refresh button
            Button(
                onClick = onRefresh,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp)
            ) {
                Text("새로고침")
            }
        }
    }
}

/**
 * One tappable chip per device: a round icon on the left, then the name above the address. Tapping
 * anywhere on the chip runs onClick.
 */
@Composable
private fun DeviceCard(
    name: String,
    address: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Chip(
        modifier = modifier.fillMaxWidth(),
        onClick = onClick,
        colors = ChipDefaults.chipColors(
            backgroundColor = AppColors.SurfaceElevated,
            contentColor = AppColors.TextPrimary
        ),
        label = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The icon backdrop is a 32 dp circle tinted with AppColors.LeftNormal at 25%
                // alpha, behind a single glyph.
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clip(CircleShape)
                        .background(AppColors.LeftNormal.copy(alpha = 0.25f)),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "\uD83D\uDCF1", // 📱
                        style = MaterialTheme.typography.caption1
                    )
                }
                // weight(1f) gives the text column all width left after the icon and the 10 dp
                // gap. Without it, long names would not be bounded, and the one-line ellipsis
                // would not trim them.
                Column(
                    modifier = Modifier.weight(1f)
                ) {
                    Text(
                        text = name,
                        color = AppColors.TextPrimary,
                        style = MaterialTheme.typography.caption1,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        text = address,
                        color = AppColors.TextSecondary,
                        style = MaterialTheme.typography.caption3,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    )
}

/**
 * Shown in place of the list when devices is empty: a large glyph, a short title and an
 * instruction, centred within the space the caller's modifier gives it.
 */
@Composable
private fun EmptyDevicesHint(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            text = "\uD83D\uDCE1", // 📡
            style = MaterialTheme.typography.display1
        )
        Text(
            text = "페어링된 기기 없음",
            color = AppColors.TextPrimary,
            style = MaterialTheme.typography.caption1,
            modifier = Modifier.padding(top = 8.dp)
        )
        // The explicit newline splits the pairing instruction into two centred lines. The 8 dp
        // side padding keeps it clear of the round screen's edges.
        Text(
            text = "워치 설정 → 연결 → 블루투스에서\nPC·태블릿을 페어링하세요",
            color = AppColors.TextSecondary,
            style = MaterialTheme.typography.caption3,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(start = 8.dp, top = 6.dp, end = 8.dp)
        )
    }
}
