package dev.solnetor.galletra.push

import com.russhwolf.settings.Settings

/** Registers the stored push token with the backend when signed in and not yet synced. */
expect fun syncPushTokenIfAvailable(settings: Settings)

/** Forgets the push token on sign-out. */
expect fun clearPushToken(settings: Settings)

/** Syncs the MLS artifacts of one conversation outside the app's UI, e.g. from a push. */
internal expect suspend fun syncPushConversationArtifacts(
    settings: Settings,
    conversationType: String,
    conversationId: String,
    forceFullResync: Boolean = false,
)
