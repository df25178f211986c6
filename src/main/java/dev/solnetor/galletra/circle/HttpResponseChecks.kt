/*
 * Throws IllegalStateException naming the action and status when the status is outside 200..299.
 */
package dev.solnetor.galletra.circle

import io.ktor.client.statement.HttpResponse

internal fun HttpResponse.requireSuccess(action: String) {
    if (status.value !in 200..299) {
        error("Failed to $action: $status")
    }
}
