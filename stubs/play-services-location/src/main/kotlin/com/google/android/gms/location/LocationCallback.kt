// Stand-in for play-services-location 21.3.0 on test class paths (no Play services app there): only what the app calls.
package com.google.android.gms.location

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}
