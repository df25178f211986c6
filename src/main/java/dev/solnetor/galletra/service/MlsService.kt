package dev.solnetor.galletra.service

import io.ktor.client.statement.HttpResponse

// Throws when the response status is outside the 2xx range.
internal fun HttpResponse.requireSuccess(action: String) {
    // check() raises IllegalStateException, so callers must catch that type.
    check(status.value in 200 until 300) { "Failed to $action: $status" }
}
