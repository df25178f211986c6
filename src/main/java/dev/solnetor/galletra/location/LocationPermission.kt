/*
 * Tracks whether the app holds a location permission and lets composables ask for it.
 * rememberLocationPermissionState keeps one state object per composition and attaches the current
 * result launcher to it. requestPermission goes through that launcher, and the launcher's callback
 * makes the state re-read the grant from the system.
 */
package dev.solnetor.galletra.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

private val LOCATION_PERMISSIONS = arrayOf(
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION,
)

/** Coarse or fine location counts as granted; [hasPermission] is observable from composition. */
class LocationPermissionState internal constructor(private val context: Context) {
    var hasPermission by mutableStateOf(check())
        private set

    internal var launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>? = null

    // One grant is enough: with coarse granted and fine denied, this returns true.
    private fun check() = LOCATION_PERMISSIONS.any {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

    internal fun refresh() {
        hasPermission = check()
    }

    /** Shows the system dialog; hasPermission is read again from the system once it answers. */
    fun requestPermission() {
        launcher?.launch(LOCATION_PERMISSIONS)
    }
}

@Composable
fun rememberLocationPermissionState(): LocationPermissionState {
    val context = LocalContext.current
    val state = remember { LocationPermissionState(context) }
    // Assigned on every recomposition, so requestPermission always uses the launcher registered by
    // the latest composition.
    state.launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // The result map is ignored and the grant is read again, so a partial answer still counts.
        state.refresh()
    }
    return state
}
