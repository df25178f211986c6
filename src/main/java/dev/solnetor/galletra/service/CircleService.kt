package dev.solnetor.galletra.service

import io.ktor.client.statement.HttpResponse

/**
 * Throws IllegalStateException naming the action and status for any non-2xx response.
 */
private fun HttpResponse.requireSuccess(action: String) {
    if (status.value !in 200..299) {
        error("Failed to $action: $status")
    }
}
