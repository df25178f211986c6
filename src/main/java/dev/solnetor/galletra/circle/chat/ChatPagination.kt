package dev.solnetor.galletra.circle.chat

/**
 * Given a fetched older-page of messages, computes the next pagination cursor and
 * whether more pages exist. Accounts for failed decryptions still returning a full page.
 * More pages are only assumed while the cursor keeps moving back.
 */
internal fun computeOlderPageProgress(
    fetchedMessages: List<ChatMessage>,
    rawPageSize: Int = fetchedMessages.size,   // defaults to decoded size, pass explicitly when failures occurred
    previousCursor: String?,
    pageSize: Int = DEFAULT_MESSAGES_PAGE_SIZE,
): OlderPageProgress {
    /**
     * An empty page keeps the old cursor and ends paging, even on the first fetch.
     */
    if (fetchedMessages.isEmpty()) {
        return OlderPageProgress(previousCursor, false)
    }

    /**
     * Only timestamps strictly older than the cursor count, so a page that repeats the boundary
     * message leaves the cursor unchanged.
     */
    val nextCursor = fetchedMessages
        .asSequence()
        .map(ChatMessage::createdAt)
        .filter { ts -> previousCursor == null || ts < previousCursor }
        .minOrNull() ?: previousCursor

    /**
     * With a cursor of null, any non-empty page counts as progress.
     */
    val cursorAdvanced = previousCursor == null || nextCursor != previousCursor

    return OlderPageProgress(
        nextCursor = nextCursor,
        hasMore = rawPageSize >= pageSize && cursorAdvanced,
    )
}
