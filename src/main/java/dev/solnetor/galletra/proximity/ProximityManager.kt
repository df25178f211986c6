/*
 * Contract for proximity sharing: advertise or discover, handle connection requests by endpoint
 * id, send a NearbyUser payload, and observe connectionState.
 */
package dev.solnetor.galletra.proximity

import kotlinx.coroutines.flow.StateFlow

interface ProximityManager {
    val connectionState: StateFlow<ConnectionState>
    
    fun startAdvertising(userId: String)
    fun startDiscovery()
    fun requestConnection(endpointId: String)
    fun acceptConnection(endpointId: String)
    fun rejectConnection(endpointId: String)
    fun sendUserPayload(nearbyUser: NearbyUser)
    fun stop()
}
