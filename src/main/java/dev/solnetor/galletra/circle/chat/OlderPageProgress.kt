package dev.solnetor.galletra.circle.chat

/**
 * Where the next page of older messages should start, and whether the
 * server likely has more to give.
 */
data class OlderPageProgress(
    val nextCursor: String?,
    val hasMore: Boolean,
)
