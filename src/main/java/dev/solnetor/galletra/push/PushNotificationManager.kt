/*
 * Turns decrypted push payloads into conversation-style Android notifications and keeps a short
 * per-conversation message history in SharedPreferences so each repost shows recent messages. A
 * message flows from showMessageNotification through NotificationContent (cleaned text) and
 * NotificationConversation (storage key, notification id and group key) into appendToHistory, then
 * into a MessagingStyle notification and a refreshed group summary. The open, dismiss and delete
 * handlers rebuild the same key and id, clear or rewrite the stored history, and then refresh the
 * summary. A separate path posts location-share prompts with Share and Don't Share actions, and
 * hands the tapped prompt's data to LocationSharePromptState.
 */
package dev.solnetor.galletra.push

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.graphics.drawable.IconCompat
import dev.solnetor.galletra.MainActivity
import dev.solnetor.galletra.R
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Holds no per-instance data: all conversation state lives in the HISTORY_PREFS SharedPreferences
 * file, keyed by NotificationConversation.storageKey, plus whatever notifications the system
 * currently shows.
 */
object PushNotificationManager {
    private const val CHANNEL_ID = "secure-messages"
    private const val CHANNEL_NAME = "Secure Messages"
    private const val LOCATION_CHANNEL_ID = "location-share-prompts"
    private const val LOCATION_CHANNEL_NAME = "Location Share Requests"
    private const val GROUP_DIRECT = "dev.solnetor.galletra.core.push.group.direct"
    private const val GROUP_CIRCLES = "dev.solnetor.galletra.core.push.group.circles"
    /**
     * Each key in this preferences file is a storage key of the form "conversation:<type>:<id>".
     * Its value is a JSON list of StoredNotificationMessage.
     */
    private const val HISTORY_PREFS = "push_notification_history"
    /**
     * Caps both the stored messages per conversation and the lines in a group summary's
     * InboxStyle. For example, a ninth message pushes out the oldest stored one.
     */
    private const val HISTORY_LIMIT = 8
    /**
     * Also used as the sender name in MessagingStyle when a stored entry has no sender.
     */
    private const val FALLBACK_TITLE = "New secure message"
    private const val FALLBACK_BODY = "Open Galletra to read it."
    /**
     * The dismiss and reply actions use the "core.push" prefix. ACTION_ACCEPT_SHARE does not, so
     * any receiver matching on these strings must use them exactly as written.
     */
    private const val ACTION_DISMISS = "dev.solnetor.galletra.core.push.ACTION_DISMISS"
    private const val ACTION_REPLY = "dev.solnetor.galletra.core.push.ACTION_REPLY"
    const val ACTION_ACCEPT_SHARE = "dev.solnetor.galletra.push.ACTION_ACCEPT_SHARE"
    const val ACTION_DENY_SHARE = "dev.solnetor.galletra.core.push.ACTION_DENY_SHARE"
    const val KEY_REPLY_TEXT = "reply_text"

    /**
     * Intent extra keys shared by the launch, dismiss and reply intents. The open and dismiss
     * handlers below read back the same keys, so renaming one breaks that round trip.
     */
    private const val EXTRA_MESSAGE_ID = "extra_message_id"
    private const val EXTRA_NOTIFICATION_KEY = "extra_notification_key"
    private const val EXTRA_NOTIFICATION_ID = "extra_notification_id"
    private const val EXTRA_NOTIFICATION_GROUP = "extra_notification_group"
    private const val EXTRA_CONVERSATION_TYPE = "extra_conversation_type"
    private const val EXTRA_CONVERSATION_ID = "extra_conversation_id"
    private const val EXTRA_CONVERSATION_TITLE = "extra_conversation_title"
    const val EXTRA_NEW_USER_ID = "extra_new_user_id"
    const val EXTRA_NEW_USERNAME = "extra_new_username"
    const val EXTRA_NEW_USER_AVATAR_URL = "extra_new_user_avatar_url"
    const val EXTRA_CIRCLE_NAME = "extra_circle_name"
    const val EXTRA_LOCATION_PROMPT_NOTIFICATION_ID = "extra_location_prompt_notification_id"

    /**
     * ignoreUnknownKeys lets stored history that carries extra JSON fields still decode instead of
     * being dropped as unreadable by loadHistory.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Serializes the message paths (show, open, dismiss, delete) so that one call's
     * load-modify-save of history cannot interleave with another's and lose an entry. The location
     * prompt methods do not take this lock.
     */
    private val notificationStateLock = Any()

    /**
     * Channels exist only on Android O and later, so older versions skip this step. Each channel
     * is created only when it is missing. Because Android keeps the user's settings for an
     * existing channel, later edits to importance or lockscreen visibility here do not reach
     * devices that already have the channel.
     */
    fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = "Local notifications for decrypted Galletra messages"
                    lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                    setShowBadge(true)
                },
            )
        }

        // Location prompts get their own channel so users can mute them apart from message
        // notifications.
        if (manager.getNotificationChannel(LOCATION_CHANNEL_ID) == null) {
            manager.createNotificationChannel(
                NotificationChannel(
                    LOCATION_CHANNEL_ID,
                    LOCATION_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = "Notifications when new circle members want to share location"
                    lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                    setShowBadge(true)
                },
            )
        }
    }

    /**
     * Posts or updates the notification for one incoming message. The steps are: make sure the
     * channel exists, check permission, clean the preview, derive the conversation identity,
     * append the message to history, build the MessagingStyle from that history, add a reply
     * action when possible, post, and refresh the group summary. Runs under notificationStateLock.
     */
    fun showMessageNotification(
        context: Context,
        messageId: String,
        messagePreview: String,
        senderDisplayName: String? = null,
        senderAvatarBitmap: Bitmap? = null,
        createdAtMillis: Long? = null,
        conversationTitle: String? = null,
        replyConversationType: String? = null,
        replyConversationId: String? = null,
    ) = synchronized(notificationStateLock) {
        ensureChannel(context)
        // On Android 13 and later, a missing POST_NOTIFICATIONS grant returns before
        // appendToHistory runs. Messages that arrive while permission is denied are therefore
        // never stored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS,
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return@synchronized
            }
        }

        // Collapses the preview to one line and picks a title and sender. A blank preview becomes
        // FALLBACK_BODY.
        val safeContent = NotificationContent.fromPreview(
            rawPreview = messagePreview,
            conversationTitle = conversationTitle,
            senderDisplayName = senderDisplayName,
        )
        // If the type or id is missing after trimming, each message gets its own "message"
        // conversation keyed by messageId. It then has its own notification id and no reply
        // grouping.
        val conversation = NotificationConversation.from(
            messageId = messageId,
            conversationType = replyConversationType,
            conversationId = replyConversationId,
            conversationTitle = conversationTitle,
            content = safeContent,
        )
        // A null timestamp falls back to the current time. The same value drives history ordering,
        // setWhen and the sort key.
        val effectiveCreatedAtMillis = createdAtMillis ?: System.currentTimeMillis()
        // History is saved before the notification is built, so the style below already includes
        // this message. The returned list holds at most HISTORY_LIMIT entries, ordered oldest
        // first.
        val history = appendToHistory(
            context = context,
            conversation = conversation,
            entry = StoredNotificationMessage(
                messageId = messageId,
                senderName = safeContent.senderName,
                body = safeContent.body,
                createdAtMillis = effectiveCreatedAtMillis,
            ),
        )

        // PendingIntent identity ignores extras, so these launch intents would collide across
        // conversations without the per-conversation request code below. FLAG_UPDATE_CURRENT then
        // replaces the extras on each repost for the same conversation.
        val launchIntent = Intent(context, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra(EXTRA_NOTIFICATION_KEY, conversation.storageKey)
            putExtra(EXTRA_NOTIFICATION_ID, conversation.notificationId)
            putExtra(EXTRA_NOTIFICATION_GROUP, conversation.groupKey)
            putExtra(EXTRA_CONVERSATION_TYPE, conversation.type)
            putExtra(EXTRA_CONVERSATION_ID, conversation.id)
            putExtra(EXTRA_CONVERSATION_TITLE, conversation.title)
        }
        // Launch and dismiss intents do not need to be filled in by the system, so they are
        // immutable. The reply intent below is built separately with FLAG_MUTABLE.
        val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val contentIntent = PendingIntent.getActivity(
            context,
            conversation.notificationId,
            launchIntent,
            pendingFlags,
        )

        // Attached as the delete intent, so swiping the notification away carries the same storage
        // key, notification id and group key that handleNotificationDismissed expects.
        val dismissIntent = Intent(context, PushNotificationDismissReceiver::class.java).apply {
            action = ACTION_DISMISS
            putExtra(EXTRA_NOTIFICATION_KEY, conversation.storageKey)
            putExtra(EXTRA_NOTIFICATION_ID, conversation.notificationId)
            putExtra(EXTRA_NOTIFICATION_GROUP, conversation.groupKey)
        }
        val dismissIntentPending = PendingIntent.getBroadcast(
            context,
            conversation.notificationId,
            dismissIntent,
            pendingFlags,
        )

        // MessagingStyle needs a user Person. Every stored entry is added under its own sender
        // Person, so none show as "You".
        val self = Person.Builder().setName("You").build()
        // Only circle conversations get a bold conversation title inside the style. Direct and
        // fallback conversations pass null.
        val conversationTitleText = conversation.styledTitle()

        // Every history entry whose senderName equals the current sender gets the current avatar,
        // including older messages from that sender. Entries from other senders get no icon.
        val messagingStyle = NotificationCompat.MessagingStyle(self)
            .setConversationTitle(conversationTitleText)
            .setGroupConversation(conversation.isGroupConversation)
            .also { style ->
                history.forEach { entry ->
                    style.addMessage(
                        entry.body,
                        entry.createdAtMillis,
                        Person.Builder()
                            .setName(entry.senderName ?: FALLBACK_TITLE)
                            .setIcon(
                                if (entry.senderName == safeContent.senderName && senderAvatarBitmap != null) {
                                    IconCompat.createWithBitmap(senderAvatarBitmap)
                                } else {
                                    null
                                },
                            )
                            .build(),
                    )
                }
            }

        // An explicit conversation title wins; otherwise the title from NotificationContent
        // (sender, then conversation title, then FALLBACK_TITLE) is used.
        val contentTitle = conversation.title ?: safeContent.title
        // In circles the collapsed text names the sender. For example, sender "Ana" with body "hi"
        // gives "Ana: hi"; direct chats show just "hi".
        val contentText = if (conversation.isGroupConversation && !safeContent.senderName.isNullOrBlank()) {
            "${safeContent.senderName}: ${safeContent.body}"
        } else {
            safeContent.body
        }

        // setOnlyAlertOnce(false) lets every new message alert again even though the notification
        // id stays the same. GROUP_ALERT_CHILDREN keeps alerts on these children rather than on
        // the silent summary. setNumber reflects the stored history size, so it never exceeds
        // HISTORY_LIMIT.
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_tiny)
            .setLargeIcon(senderAvatarBitmap)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setSubText("Galletra")
            .setStyle(messagingStyle)
            .setContentIntent(contentIntent)
            .setDeleteIntent(dismissIntentPending)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setOnlyAlertOnce(false)
            .setAutoCancel(true)
            .setWhen(effectiveCreatedAtMillis)
            .setShowWhen(true)
            .setGroup(conversation.groupKey)
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            .setNumber(history.size)
            .setSortKey(effectiveCreatedAtMillis.toString())

        // Both checks use the raw arguments, so the reply action appears only when a real
        // conversation type and id arrived. The per-message fallback conversation never gets a
        // reply action.
        if (!replyConversationType.isNullOrBlank() && !replyConversationId.isNullOrBlank()) {
            val remoteInput = RemoteInput.Builder(KEY_REPLY_TEXT)
                .setLabel("Reply")
                .build()
            val replyIntent = Intent(context, PushReplyReceiver::class.java).apply {
                action = ACTION_REPLY
                putExtra(EXTRA_MESSAGE_ID, messageId)
                putExtra(EXTRA_CONVERSATION_TYPE, replyConversationType)
                putExtra(EXTRA_CONVERSATION_ID, replyConversationId)
                putExtra(EXTRA_CONVERSATION_TITLE, safeContent.conversationTitle)
            }
            // FLAG_MUTABLE is needed here because the system must write the typed RemoteInput text
            // into this intent. It shares the notification id as request code with the other
            // intents, but they stay distinct because the target class and action differ.
            val replyIntentPending = PendingIntent.getBroadcast(
                context,
                conversation.notificationId,
                replyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            val replyAction = NotificationCompat.Action.Builder(
                0,
                "Reply",
                replyIntentPending,
            ).addRemoteInput(remoteInput)
                .setAllowGeneratedReplies(true)
                .build()
            builder.addAction(replyAction)
        }

        val notification = builder.build()

        // Reusing conversation.notificationId replaces the earlier notification for this
        // conversation instead of stacking a new one.
        NotificationManagerCompat.from(context).notify(conversation.notificationId, notification)
        // Runs after notify so the summary counts this notification among the active ones in its
        // group.
        updateGroupSummary(context, conversation.groupKey)
    }

    /**
     * Called with the intent that opened the app. A missing EXTRA_NOTIFICATION_KEY means the
     * launch did not come from a message notification, so nothing happens.
     */
    fun handleNotificationOpened(
        context: Context,
        intent: Intent?,
    ) = synchronized(notificationStateLock) {
        val notificationKey = intent?.getStringExtra(EXTRA_NOTIFICATION_KEY) ?: return@synchronized
        // The fallback id is the key's hashCode, which is the same formula
        // NotificationConversation uses. The right notification is still cancelled if the id extra
        // is absent.
        val notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, notificationKey.hashCode())
        val groupKey = intent.getStringExtra(EXTRA_NOTIFICATION_GROUP)

        // Clearing history means the next message in this conversation starts a fresh
        // MessagingStyle list with only itself.
        clearHistory(context, notificationKey)
        NotificationManagerCompat.from(context).cancel(notificationId)
        if (groupKey != null) {
            updateGroupSummary(context, groupKey)
        }
    }

    /**
     * Clears stored history and refreshes the summary without calling cancel, unlike
     * handleNotificationOpened.
     */
    fun handleNotificationDismissed(
        context: Context,
        intent: Intent?,
    ) = synchronized(notificationStateLock) {
        val notificationKey = intent?.getStringExtra(EXTRA_NOTIFICATION_KEY) ?: return@synchronized
        val groupKey = intent.getStringExtra(EXTRA_NOTIFICATION_GROUP)

        clearHistory(context, notificationKey)
        if (groupKey != null) {
            updateGroupSummary(context, groupKey)
        }
    }

    /**
     * Removes one message from a conversation's stored history and reposts or cancels that
     * conversation's notification to match. If the message is not stored, nothing happens.
     */
    fun removeDeletedMessage(
        context: Context,
        messageId: String,
        conversationType: String,
        conversationId: String,
    ) = synchronized(notificationStateLock) {
        // Rebuilds the key, id and group exactly as NotificationConversation does, but without
        // trimming or lowercasing. Callers must therefore pass the type and id in the normalized
        // form that was used when posting, or nothing will match.
        val storageKey = "conversation:$conversationType:$conversationId"
        val notificationId = storageKey.hashCode()

        val history = loadHistory(context, storageKey)
        val newHistory = history.filterNot { it.messageId == messageId }

        // An unchanged size means no entry had this messageId, so there is nothing to rewrite or
        // repost.
        if (newHistory.size == history.size) {
            return@synchronized // message not in history
        }

        // This mapping must stay in step with NotificationConversation.groupKey, or the summary
        // refresh would target a different group.
        val groupKey = when (conversationType) {
            "circle" -> GROUP_CIRCLES
            "direct" -> GROUP_DIRECT
            else -> "dev.solnetor.galletra.core.push.group.$conversationType"
        }

        // The last stored message was removed, so the history, the notification and possibly the
        // group summary all go away. The summary is refreshed only when posting is permitted.
        if (newHistory.isEmpty()) {
            clearHistory(context, storageKey)
            val manager = NotificationManagerCompat.from(context)
            manager.cancel(notificationId)
            if (hasNotificationPermission(context)) {
                updateGroupSummary(context, groupKey)
            }
            return@synchronized
        }

        // The shortened history is saved before the permission check, so the stored list stays
        // correct even when nothing can be reposted.
        context.getSharedPreferences(HISTORY_PREFS, Context.MODE_PRIVATE).edit {
            putString(storageKey, json.encodeToString(newHistory))
        }

        // Without permission the stored history is already updated, but the visible notification
        // is left as it was.
        if (!hasNotificationPermission(context)) {
            return@synchronized
        }

        val self = Person.Builder().setName("You").build()
        // Only "circle" is treated as a group here, matching
        // NotificationConversation.isGroupConversation.
        val isGroup = conversationType == "circle"

        val messagingStyle = NotificationCompat.MessagingStyle(self)
            .setGroupConversation(isGroup)
            .also { style ->
                newHistory.forEach { msg ->
                    style.addMessage(
                        msg.body,
                        msg.createdAtMillis,
                        Person.Builder().setName(msg.senderName ?: FALLBACK_TITLE).build(),
                    )
                }
            }

        val lastMsg = newHistory.last()
        val contentText = if (isGroup && !lastMsg.senderName.isNullOrBlank()) {
            "${lastMsg.senderName}: ${lastMsg.body}"
        } else {
            lastMsg.body
        }

        val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val launchIntent = Intent(context, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra(EXTRA_NOTIFICATION_KEY, storageKey)
            putExtra(EXTRA_NOTIFICATION_ID, notificationId)
            putExtra(EXTRA_NOTIFICATION_GROUP, groupKey)
        }
        val contentIntent = PendingIntent.getActivity(context, notificationId, launchIntent, pendingFlags)
        val dismissIntent = Intent(context, PushNotificationDismissReceiver::class.java).apply {
            action = ACTION_DISMISS
            putExtra(EXTRA_NOTIFICATION_KEY, storageKey)
            putExtra(EXTRA_NOTIFICATION_ID, notificationId)
            putExtra(EXTRA_NOTIFICATION_GROUP, groupKey)
        }
        val dismissIntentPending = PendingIntent.getBroadcast(context, notificationId, dismissIntent, pendingFlags)

        // Unlike the original post, this rebuild has no avatar, conversation title or explicit
        // timestamp. The title is the newest remaining sender, or FALLBACK_TITLE. setSilent and
        // setOnlyAlertOnce keep a deletion from sounding or vibrating.
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_tiny)
            .setContentTitle(lastMsg.senderName ?: FALLBACK_TITLE)
            .setContentText(contentText)
            .setSubText("Galletra")
            .setStyle(messagingStyle)
            .setContentIntent(contentIntent)
            .setDeleteIntent(dismissIntentPending)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setAutoCancel(true)
            .setGroup(groupKey)
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            .setNumber(newHistory.size)

        val remoteInput = RemoteInput.Builder(KEY_REPLY_TEXT)
            .setLabel("Reply")
            .build()
        // The reply targets the newest remaining message. The elvis branch uses the deleted
        // message's id when that entry has no messageId.
        val replyIntent = Intent(context, PushReplyReceiver::class.java).apply {
            action = ACTION_REPLY
            putExtra(EXTRA_MESSAGE_ID, newHistory.last().messageId ?: messageId)
            putExtra(EXTRA_CONVERSATION_TYPE, conversationType)
            putExtra(EXTRA_CONVERSATION_ID, conversationId)
        }
        // Same request code and target as the original reply intent, so FLAG_UPDATE_CURRENT
        // overwrites its extras with this updated set.
        val replyIntentPending = PendingIntent.getBroadcast(
            context,
            notificationId,
            replyIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
        )
        val replyAction = NotificationCompat.Action.Builder(
            0,
            "Reply",
            replyIntentPending,
        ).addRemoteInput(remoteInput)
            .setAllowGeneratedReplies(true)
            .build()
        builder.addAction(replyAction)

        NotificationManagerCompat.from(context).notify(notificationId, builder.build())
        updateGroupSummary(context, groupKey)
    }

    /**
     * Below Android 13 no runtime grant exists for posting notifications, so this reports true.
     */
    private fun hasNotificationPermission(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    /**
     * Posts a prompt asking whether to share location with a user who has just joined a circle.
     * Tapping the body opens MainActivity with the user's details; the two actions go to
     * LocationSharePromptReceiver. Does not take notificationStateLock and stores no history.
     */
    fun showLocationSharePromptNotification(
        context: Context,
        newUserId: String,
        newUsername: String,
        newUserAvatarUrl: String?,
        circleName: String,
    ) {
        ensureChannel(context)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS,
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
        }

        // Keyed by user id, so a repeated prompt for the same user replaces the earlier one, while
        // prompts for different users stack.
        val notificationId = "location_share:$newUserId".hashCode()
        val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

        val tapIntent = Intent(context, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra(EXTRA_NEW_USER_ID, newUserId)
            putExtra(EXTRA_NEW_USERNAME, newUsername)
            putExtra(EXTRA_NEW_USER_AVATAR_URL, newUserAvatarUrl)
            putExtra(EXTRA_CIRCLE_NAME, circleName)
            putExtra(EXTRA_LOCATION_PROMPT_NOTIFICATION_ID, notificationId)
        }
        val contentIntent = PendingIntent.getActivity(
            context,
            notificationId,
            tapIntent,
            pendingFlags,
        )

        // Accept and deny each use their own per-user request code. Prompts for several users
        // therefore keep separate PendingIntents, and one prompt's extras never overwrite
        // another's.
        val acceptIntent = Intent(context, LocationSharePromptReceiver::class.java).apply {
            action = ACTION_ACCEPT_SHARE
            putExtra(EXTRA_NEW_USER_ID, newUserId)
            putExtra(EXTRA_NEW_USERNAME, newUsername)
            putExtra(EXTRA_LOCATION_PROMPT_NOTIFICATION_ID, notificationId)
        }
        val acceptPending = PendingIntent.getBroadcast(
            context,
            "accept:$newUserId".hashCode(),
            acceptIntent,
            pendingFlags,
        )

        // Deny carries only the prompt's notification id. The user id and name are not included.
        val denyIntent = Intent(context, LocationSharePromptReceiver::class.java).apply {
            action = ACTION_DENY_SHARE
            putExtra(EXTRA_LOCATION_PROMPT_NOTIFICATION_ID, notificationId)
        }
        val denyPending = PendingIntent.getBroadcast(
            context,
            "deny:$newUserId".hashCode(),
            denyIntent,
            pendingFlags,
        )

        // A blank circle name falls back to a generic title. The text always names the new user.
        val title = circleName.ifBlank { "Location Sharing" }
        val text = "$newUsername joined. Do you want to share your location with them?"

        val acceptAction = NotificationCompat.Action.Builder(
            0,
            "Share",
            acceptPending,
        ).build()
        val denyAction = NotificationCompat.Action.Builder(
            0,
            "Don't Share",
            denyPending,
        ).build()

        val notification = NotificationCompat.Builder(context, LOCATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_tiny)
            .setContentTitle(title)
            .setContentText(text)
            .setSubText("Galletra")
            .setContentIntent(contentIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_SOCIAL)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .addAction(acceptAction)
            .addAction(denyAction)
            .build()

        NotificationManagerCompat.from(context).notify(notificationId, notification)
    }

    /**
     * Reads the extras put on the prompt's tap intent. It returns early unless both user id and
     * username are present, then dismisses the prompt and forwards the details to
     * LocationSharePromptState.
     */
    fun handleLocationSharePromptOpened(
        context: Context,
        intent: Intent?,
    ) {
        val newUserId = intent?.getStringExtra(EXTRA_NEW_USER_ID) ?: return
        val newUsername = intent.getStringExtra(EXTRA_NEW_USERNAME) ?: return
        val newUserAvatarUrl = intent.getStringExtra(EXTRA_NEW_USER_AVATAR_URL)
        val circleName = intent.getStringExtra(EXTRA_CIRCLE_NAME) ?: ""
        // The fallback id uses the same "location_share:<id>" hash as
        // showLocationSharePromptNotification, so the prompt is still cancelled if this extra is
        // missing.
        val notificationId = intent.getIntExtra(
            EXTRA_LOCATION_PROMPT_NOTIFICATION_ID,
            "location_share:$newUserId".hashCode(),
        )

        // Cancels before emitting, so the prompt is gone from the shade no matter how
        // LocationSharePromptState handles the event.
        NotificationManagerCompat.from(context).cancel(notificationId)
        LocationSharePromptState.emit(newUserId, newUsername, newUserAvatarUrl, circleName)
    }

    /**
     * Applies one bold span over the whole string. Used for circle titles in MessagingStyle.
     */
    private fun asBold(text: String): CharSequence {
        val spannable = SpannableString(text)
        spannable.setSpan(
            StyleSpan(Typeface.BOLD),
            0,
            spannable.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
        return spannable
    }

    /**
     * Merges one new entry into a conversation's stored history, then saves and returns it. The
     * result is at most HISTORY_LIMIT entries, ordered oldest first.
     */
    private fun appendToHistory(
        context: Context,
        conversation: NotificationConversation,
        entry: StoredNotificationMessage,
    ): List<StoredNotificationMessage> {
        // Reversing first makes distinctBy, which keeps the first match, keep the newer copy of a
        // duplicate. A redelivered message therefore replaces its stored version instead of being
        // added twice.
        val history = (loadHistory(context, conversation.storageKey) + entry)
            .reversed()
            .distinctBy {
                // Entries without a usable messageId are deduplicated by timestamp, sender and
                // body. For example, "1700:Ana:hi"; a null sender appears as "null" in the key.
                it.messageId?.takeIf { id -> id.isNotBlank() }
                    ?: "${it.createdAtMillis}:${it.senderName}:${it.body}"
            }
            .sortedWith(compareBy<StoredNotificationMessage>({ it.createdAtMillis }, { it.messageId ?: "" }))
            .takeLast(HISTORY_LIMIT)

        // Saves the trimmed list, so stored history stays within HISTORY_LIMIT.
        context.getSharedPreferences(HISTORY_PREFS, Context.MODE_PRIVATE)
            .edit {
                putString(conversation.storageKey, json.encodeToString(history))
            }
        return history
    }

    /**
     * Returns the stored list for a key, or an empty list when the key is absent.
     */
    private fun loadHistory(
        context: Context,
        storageKey: String,
    ): List<StoredNotificationMessage> {
        val raw = context.getSharedPreferences(HISTORY_PREFS, Context.MODE_PRIVATE)
            .getString(storageKey, null)
            ?: return emptyList()

        // Unreadable JSON decodes to an empty list instead of throwing. The next append then
        // overwrites the bad value.
        return runCatching {
            json.decodeFromString<List<StoredNotificationMessage>>(raw)
        }.getOrDefault(emptyList())
    }

    private fun clearHistory(
        context: Context,
        storageKey: String,
    ) {
        context.getSharedPreferences(HISTORY_PREFS, Context.MODE_PRIVATE)
            .edit { remove(storageKey) }
    }

    /**
     * Rebuilds or cancels the silent summary for one group from whatever notifications the system
     * currently shows in it. It reads no stored history.
     */
    private fun updateGroupSummary(
        context: Context,
        groupKey: String,
    ) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // The summary itself is excluded by id, so it never counts itself. Newest posts come
        // first.
        val activeConversations = manager.activeNotifications
            .filter {
                it.id != summaryNotificationId(groupKey) &&
                    it.notification.group == groupKey
            }
            .sortedByDescending { it.postTime }

        // With no child notifications left, the summary is cancelled, so an empty group never
        // keeps a stale summary.
        val summaryId = summaryNotificationId(groupKey)
        if (activeConversations.isEmpty()) {
            NotificationManagerCompat.from(context).cancel(summaryId)
            return
        }

        // At most HISTORY_LIMIT lines are shown. Each line is "title: body", just one of them if
        // the other is blank, or FALLBACK_BODY if both are blank.
        val inboxStyle = NotificationCompat.InboxStyle()
        activeConversations.take(HISTORY_LIMIT).forEach { notification ->
            val extras = notification.notification.extras
            val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()?.trim().orEmpty()
            val body = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()?.trim().orEmpty()
            inboxStyle.addLine(listOf(title, body).filter { it.isNotBlank() }.joinToString(": ").ifBlank { FALLBACK_BODY })
        }

        // The count covers every active child, including any beyond the lines shown. For example,
        // 10 circle notifications give "10 active circles" with 8 lines.
        val messageCount = activeConversations.size
        val title = when (groupKey) {
            GROUP_CIRCLES -> if (messageCount == 1) "1 active circle" else "$messageCount active circles"
            GROUP_DIRECT -> if (messageCount == 1) "1 direct chat" else "$messageCount direct chats"
            else -> if (messageCount == 1) "1 conversation" else "$messageCount conversations"
        }

        val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // Carries only the group key. handleNotificationOpened needs EXTRA_NOTIFICATION_KEY, so
        // tapping the summary clears no conversation's history.
        val launchIntent = Intent(context, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra(EXTRA_NOTIFICATION_GROUP, groupKey)
        }
        val contentIntent = PendingIntent.getActivity(
            context,
            summaryId,
            launchIntent,
            pendingFlags,
        )

        // The collapsed text is the newest child's text. GROUP_ALERT_SUMMARY together with
        // setSilent keeps the summary itself from alerting.
        val summaryNotification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_tiny)
            .setContentTitle(title)
            .setContentText(activeConversations.first().notification.extras.getCharSequence(Notification.EXTRA_TEXT))
            .setSubText("Galletra")
            .setStyle(inboxStyle)
            .setContentIntent(contentIntent)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setAutoCancel(true)
            .setGroup(groupKey)
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY)
            .setGroupSummary(true)
            .build()

        NotificationManagerCompat.from(context).notify(summaryId, summaryNotification)
    }

    /**
     * Prefixing with "summary:" gives the summary a different hash from the child notification ids
     * in the same group.
     */
    private fun summaryNotificationId(groupKey: String): Int =
        "summary:$groupKey".hashCode()

    /**
     * Identity of one notification thread. From type and id it derives the preferences key, the
     * notification id and the group key, which the intents and handlers above all rely on.
     */
    private data class NotificationConversation(
        val type: String,
        val id: String,
        val title: String?,
        val isGroupConversation: Boolean,
    ) {
        val storageKey: String =
            "conversation:$type:$id"

        // String.hashCode is deterministic, so the same conversation always maps to the same
        // notification id. For example, "conversation:circle:42" always yields the same int.
        val notificationId: Int = storageKey.hashCode()

        // "circle" and "direct" share their own fixed groups. Any other type, including the
        // "message" fallback, gets a group named after that type.
        val groupKey: String = when (type) {
            "circle" -> GROUP_CIRCLES
            "direct" -> GROUP_DIRECT
            else -> "dev.solnetor.galletra.core.push.group.$type"
        }

        fun styledTitle(): CharSequence? = if (isGroupConversation) {
            title?.let { asBold(it) }
        } else {
            null
        }

        companion object {
            fun from(
                messageId: String,
                conversationType: String?,
                conversationId: String?,
                conversationTitle: String?,
                content: NotificationContent,
            ): NotificationConversation {
                // The type is trimmed and lowercased before use. For example, " Circle " becomes
                // "circle", which is also what makes the conversation a group.
                val type = conversationType?.trim()?.lowercase().orEmpty()
                val id = conversationId?.trim().orEmpty()

                if (type.isNotEmpty() && id.isNotEmpty()) {
                    return NotificationConversation(
                        type = type,
                        id = id,
                        title = conversationTitle?.trim()?.takeIf { it.isNotBlank() },
                        isGroupConversation = type == "circle",
                    )
                }

                // Fall back to per-message behavior if push metadata is incomplete.
                return NotificationConversation(
                    type = "message",
                    id = messageId,
                    title = content.conversationTitle,
                    isGroupConversation = false,
                )
            }
        }
    }

    @Serializable
    private data class StoredNotificationMessage(
        val messageId: String? = null,
        val senderName: String?,
        val body: String,
        val createdAtMillis: Long,
    )

    /**
     * Display-ready text for one message, derived from the raw preview and the optional names.
     */
    private data class NotificationContent(
        val title: String,
        val body: String,
        val senderName: String?,
        val conversationTitle: String?,
    ) {
        companion object {
            fun fromPreview(
                rawPreview: String,
                conversationTitle: String?,
                senderDisplayName: String?,
            ): NotificationContent {
                // Trims every line, drops blank ones and joins the rest with spaces. For example,
                // "Hi\n\n  there " becomes "Hi there"; an all-blank preview becomes FALLBACK_BODY.
                val body = rawPreview
                    .lineSequence()
                    .map { it.trim() }
                    .filter { it.isNotBlank() }
                    .joinToString(" ")
                    .ifBlank { FALLBACK_BODY }

                val senderName = senderDisplayName?.trim()?.takeIf { it.isNotBlank() }
                // Title priority is sender name, then trimmed conversation title, then
                // FALLBACK_TITLE. The conversationTitle field keeps the untrimmed input.
                val title = when {
                    senderName != null -> senderName
                    conversationTitle?.trim()?.isNotBlank() == true -> conversationTitle.trim()
                    else -> FALLBACK_TITLE
                }

                return NotificationContent(
                    title = title,
                    body = body,
                    senderName = senderName,
                    conversationTitle = conversationTitle,
                )
            }
        }
    }
}
