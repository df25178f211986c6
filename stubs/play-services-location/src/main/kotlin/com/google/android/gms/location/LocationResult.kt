// Stand-in for play-services-location 21.3.0 on test class paths (no Play services app there): only what the app calls.
package com.google.android.gms.location

import android.location.Location

class LocationResult internal constructor(val locations: List<Location>) {
    /** The newest fix. */
    val lastLocation: Location? get() = locations.lastOrNull()
}
