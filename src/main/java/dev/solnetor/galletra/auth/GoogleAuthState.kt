/*
 * Keeps the latest token in a one-slot replay cache, so each new collector of tokenFlow gets it
 * immediately.
 */
package dev.solnetor.galletra.auth

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object GoogleAuthState {
    private val _tokenFlow = MutableSharedFlow<String>(replay = 1)
    val tokenFlow: SharedFlow<String> = _tokenFlow.asSharedFlow()

    fun setToken(token: String) {
        _tokenFlow.tryEmit(token)
    }

    fun resetToken() {
        // Collectors that start after this wait for the next setToken call.
        _tokenFlow.resetReplayCache()
    }
}
