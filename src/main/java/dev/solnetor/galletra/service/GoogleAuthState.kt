/*
 * A single shared object: setToken publishes a token, and resetToken drops the replayed one, so
 * later collectors wait for the next setToken.
 */
package dev.solnetor.galletra.service

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

// Replays the latest Google sign-in token to new collectors.
object GoogleAuthState {

    private val _tokenFlow = MutableSharedFlow<String>(replay = 1)
    val tokenFlow: SharedFlow<String> = _tokenFlow.asSharedFlow()

    fun setToken(token: String) {
        _tokenFlow.tryEmit(token)
    }

    fun resetToken() {
        _tokenFlow.resetReplayCache()
    }
}
