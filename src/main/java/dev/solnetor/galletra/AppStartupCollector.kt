/*
 * Runs the app's startup steps each time the upstream flow emits. The registration call is awaited
 * before syncing starts. If registration throws, the exception propagates out of emit, so syncing
 * is skipped for that emission. The mutex is supplied from outside, so any other code holding the
 * same instance is coordinated with this registration. Collection of the flow suspends until both
 * steps finish.
 */
package dev.solnetor.galletra

import com.russhwolf.settings.Settings

import dev.solnetor.galletra.service.AuthService
import dev.solnetor.galletra.service.CircleService
import dev.solnetor.galletra.service.MlsGroupManager
import dev.solnetor.galletra.service.MlsService

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.Mutex

/**
 * On each emission, makes sure the MLS bootstrap key is registered and then
 * syncs all circle artifacts.
 */
class AppStartupCollector(
    private val authService: AuthService,
    private val mlsBootstrapRegistrationMutex: Mutex,
    private val settings: Settings,
    private val mlsService: MlsService,
    private val circleService: CircleService,
    private val mlsGroupManager: MlsGroupManager,
): FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        ensureMlsBootstrapKeyRegistered(
            authService = authService,
            mlsBootstrapRegistrationMutex = mlsBootstrapRegistrationMutex,
            settings = settings,
            mlsService = mlsService,
        )
        // This step only runs after registration returns normally.
        syncAllCircleArtifacts(
            circleService = circleService,
            mlsGroupManager = mlsGroupManager,
        )
    }
}
