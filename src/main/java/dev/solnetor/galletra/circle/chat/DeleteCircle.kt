/*
 * Deletes the current circle through the service, keeping isDeleting true while the call runs and
 * calling onDeleted only when it reports success.
 */
package dev.solnetor.galletra.circle.chat

import androidx.compose.runtime.MutableState
import dev.solnetor.galletra.circle.CircleService

private suspend fun deleteCircle(
    circleService: CircleService,
    onDeleted: () -> Unit,
    isDeleting: MutableState<Boolean>,
    currentCircle: MutableState<dev.solnetor.galletra.circle.Circle>,
    showDeleteDialog: MutableState<Boolean>
) {
    isDeleting.value = true
    val success = circleService.deleteCircle(currentCircle.value.id)
    isDeleting.value = false
    // The dialog is hidden after a failed deletion as well as a successful one.
    showDeleteDialog.value = false

    if (success) {
        onDeleted()
    }
}
