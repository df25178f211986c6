/*
 * Holds the fields of a location-share prompt push: the new user's id, name and avatar URL, plus
 * the circle name.
 */
package dev.solnetor.galletra.push

data class LocationSharePrompt(
    val newUserId: String,
    val newUsername: String,
    val newUserAvatarUrl: String?,
    val circleName: String
)
