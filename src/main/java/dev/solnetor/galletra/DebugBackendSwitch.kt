package dev.solnetor.galletra

import dev.solnetor.galletra.service.AuthService

/**
 * After the backend URL changes, the session of the old backend ends: the user signs in again.
 */
suspend fun debugBackendSwitch(authService: AuthService) {
    AppLogoutAction(authService)()
}
