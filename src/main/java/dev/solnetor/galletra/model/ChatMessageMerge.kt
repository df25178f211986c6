package dev.solnetor.galletra.model

const val ENCRYPTED_MESSAGE_PLACEHOLDER = "Encrypted message"

/**
 * Only a placeholder that also carries ciphertext counts, so a plain message with the same text
 * stays readable.
 */
fun ChatMessage.isEncryptedPlaceholder(): Boolean =
    content == ENCRYPTED_MESSAGE_PLACEHOLDER && !mlsCiphertext.isNullOrBlank()

/**
 * Keeps earlier decrypted text when the incoming copy is still the placeholder; an incoming null
 * avatar falls back to the earlier one.
 */
fun ChatMessage.preferReadableVersion(existing: ChatMessage?): ChatMessage {
    if (existing == null) return this

    return copy(
        senderAvatarUrl = senderAvatarUrl ?: existing.senderAvatarUrl,
        content = if (isEncryptedPlaceholder() && !existing.isEncryptedPlaceholder()) {
            existing.content
        } else {
            content
        },
    )
}

fun List<ChatMessage>.reconcileWith(existing: List<ChatMessage>): List<ChatMessage> {
    if (isEmpty() || existing.isEmpty()) return this
    val existingById = existing.associateBy { it.id }
    return map { incoming ->
        incoming.preferReadableVersion(existingById[incoming.id])
    }
}

fun List<ChatMessage>.upsertPreservingReadable(message: ChatMessage): List<ChatMessage> {
    val index = indexOfFirst { it.id == message.id }
    return if (index == -1) {
        this + message
    } else {
        val merged = message.preferReadableVersion(this[index])
        // Returns the same list when nothing changed, so callers can compare by identity.
        if (merged == this[index]) {
            this
        } else {
            toMutableList().also { it[index] = merged }
        }
    }
}
