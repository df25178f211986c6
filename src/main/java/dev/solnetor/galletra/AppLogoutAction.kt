/*
 * Logs the user out through AuthService when invoked.
 */
package dev.solnetor.galletra

import dev.solnetor.galletra.service.AuthService

class AppLogoutAction(
    private val authService: AuthService,
) {
    suspend operator fun invoke() {
        authService.logout()
    }
}
