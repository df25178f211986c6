/*
 * Saves the edited name and description as a partial update, keeping isSaving true meanwhile; on
 * success the returned circle replaces the current one, refills the edit fields, sets wasModified
 * and goes to onCircleUpdated.
 */
package dev.solnetor.galletra.circle.chat

import androidx.compose.runtime.MutableState
import dev.solnetor.galletra.circle.CircleService
import dev.solnetor.galletra.circle.UpdateCircleRequest

private suspend fun updateCircle(
    circleService: CircleService,
    isSaving: MutableState<Boolean>,
    editedName: MutableState<String>,
    currentCircle: MutableState<dev.solnetor.galletra.circle.Circle>,
    editedDescription: MutableState<String>,
    onCircleUpdated: (dev.solnetor.galletra.circle.Circle) -> Unit,
    wasModified: MutableState<Boolean>
) {
    isSaving.value = true

    // Only changed fields are sent; unchanged ones stay null
    val updateRequest = UpdateCircleRequest(
        name = editedName.value.trim().takeIf { it != currentCircle.value.name },
        description = editedDescription.value.trim().takeIf { it != currentCircle.value.description.orEmpty() }
    )

    val result = circleService.updateCircle(currentCircle.value.id, updateRequest)
    // On failure the edits stay as typed.
    if (result.isSuccess) {
        val updated = result.getOrThrow()
        currentCircle.value = updated
        editedName.value = updated.name
        editedDescription.value = updated.description.orEmpty()
        wasModified.value = true
        onCircleUpdated(updated)
    }

    isSaving.value = false
}
