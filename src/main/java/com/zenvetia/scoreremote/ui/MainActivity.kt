/*
 * Hosts a Compose UI that switches between a paired-device list and a remote-control screen,
 * driven entirely by the view model's state. Each new uiState value triggers recomposition and
 * picks the screen. User actions go back to view model methods, which update that state. A granted
 * Bluetooth permission result is forwarded to the view model.
 */
package com.zenvetia.scoreremote.ui

import android.bluetooth.BluetoothProfile
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.zenvetia.scoreremote.ui.theme.AppTheme

class MainActivity : ComponentActivity() {
  /**
   * The viewModels() delegate scopes the view model to this activity, so its state survives
   * configuration changes such as rotation.
   */
  private val viewModel: MainViewModel by viewModels()

  override fun onCreate(savedInstanceState: Bundle?) {
    // The splash screen library requires this call before super.onCreate.
    installSplashScreen()
    super.onCreate(savedInstanceState)

    setContent {
      AppTheme {
        val uiState by viewModel.uiState.collectAsState()

        // Remembered so the feature lookup runs once, not on every recomposition.
        val isWatch = remember {
          packageManager.hasSystemFeature(PackageManager.FEATURE_WATCH)
        }

        RequestBluetoothPermissions(
          onPermissionsGranted = remember(this) {
            { granted: Boolean ->
              // Only continue once the user has actually granted the permissions.
              if (granted) {
                viewModel.onBluetoothPermissionsGranted()
              }
            }
          },
        )

        // Re-evaluated on each state emission, so changing screen in the view model is enough to
        // navigate.
        when (uiState.screen) {
          // Method references are wrapped in remember keyed on viewModel, so the screens receive
          // the same lambda instances across recompositions.
          Screen.DeviceList -> DeviceListScreen(
            devices = uiState.bondedDevices,
            statusMessage = uiState.statusMessage,
            onDeviceClick = remember(viewModel) { viewModel::selectAndConnect },
            onRefresh = remember(viewModel) { viewModel::refreshBondedDevices },
          )
          // With back disabled here, the only way back to the device list is onDisconnect, which
          // calls backToDeviceList.
          Screen.Remote -> {
            // Swallow all back presses while the remote screen is shown.
            BackHandler(enabled = true) { /* intentionally empty */ }

            // Connecting or disconnecting states count as not connected; only STATE_CONNECTED
            // yields true.
            RemoteScreen(
              statusMessage = uiState.statusMessage,
              isConnected = uiState.connectionState == BluetoothProfile.STATE_CONNECTED,
              longPressMs = uiState.longPressMs,
              inputFeedback = uiState.inputFeedback,
              inputFeedbackEvent = uiState.inputFeedbackEvent,
              spikeScoreLeft = uiState.spikeScoreLeft,
              spikeScoreRight = uiState.spikeScoreRight,
              spikeSetLeft = uiState.spikeSetLeft,
              spikeSetRight = uiState.spikeSetRight,
              spikeState = uiState.spikeState,
              isWatch = isWatch,
              onLeftTap = remember(viewModel) { viewModel::onLeftTap },
              onLeftPress = remember(viewModel) { viewModel::onLeftPress },
              onRightTap = remember(viewModel) { viewModel::onRightTap },
              onRightPress = remember(viewModel) { viewModel::onRightPress },
              onButtonRelease = remember(viewModel) { viewModel::onButtonRelease },
              onDisconnect = remember(viewModel) { viewModel::backToDeviceList },
            )
          }
        }
      }
    }
  }
}
