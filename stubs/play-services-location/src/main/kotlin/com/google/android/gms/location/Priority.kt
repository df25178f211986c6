// Stand-in for play-services-location 21.3.0 on test class paths (no Play services app there): only what the app calls.
package com.google.android.gms.location

/** The app's compiled code holds the value inlined; declared for code compiled against this stand-in. */
annotation class Priority {
    companion object {
        const val PRIORITY_BALANCED_POWER_ACCURACY = 102
    }
}
