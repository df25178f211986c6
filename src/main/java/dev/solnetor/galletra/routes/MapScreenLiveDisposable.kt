package dev.solnetor.galletra.routes

import androidx.compose.runtime.DisposableEffectResult
import dev.solnetor.galletra.service.LiveService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MapScreenLiveDisposable(
    private val scope: CoroutineScope,
    private val liveService: LiveService,
) : DisposableEffectResult {
    override fun dispose() {
        // dispose is not suspending, so the stop notice runs in a launched coroutine and may
        // finish after disposal.
        scope.launch {
            notifyLiveServiceStopped(liveService)
        }
    }
}
