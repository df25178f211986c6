package dev.solnetor.galletra.routes

import androidx.compose.runtime.DisposableEffectResult
import dev.solnetor.galletra.service.LiveService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch

class MapScreenLiveDisposable(
    private val scope: CoroutineScope,
    private val liveService: LiveService,
) : DisposableEffectResult {
    override fun dispose() {
        // dispose is not suspending, so the unsubscribe runs in a launched coroutine and may
        // finish after disposal. NonCancellable detaches it from the screen's scope, which is
        // cancelled right after this dispose and would otherwise drop it before it starts.
        scope.launch(NonCancellable) {
            unsubscribeFromLocations(liveService)
        }
    }
}
