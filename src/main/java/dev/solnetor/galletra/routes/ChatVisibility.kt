/*
 * Removes encrypted placeholders from a message list for display; readable messages always stay,
 * and a placeholder goes when the caller's rule hides it or it predates the earliest readable
 * message.
 */
package dev.solnetor.galletra.routes

import dev.solnetor.galletra.model.ChatMessage
import dev.solnetor.galletra.model.isEncryptedPlaceholder

/**
 * Drops encrypted placeholders that [shouldHideByReadableWindow] hides or that are older than the
 * earliest readable message.
 */
internal fun List<ChatMessage>.sanitizeForDisplay(
    shouldHideByReadableWindow: (ChatMessage) -> Boolean,
): List<ChatMessage> {
    if (isEmpty()) return this

    val earliestReadableCreatedAt = asSequence()
        .filterNot(ChatMessage::isEncryptedPlaceholder)
        .map(ChatMessage::createdAt)
        .minOrNull()

    return filterNot { message ->
        if (!message.isEncryptedPlaceholder()) return@filterNot false
        // With no readable message in the list, only the callback decides.
        shouldHideByReadableWindow(message) ||
            (earliestReadableCreatedAt != null && message.createdAt < earliestReadableCreatedAt)
    }
}
