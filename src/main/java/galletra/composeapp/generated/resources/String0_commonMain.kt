/*
 * Declares string resources as lazily built extensions on Res.string. Each one maps a resource key
 * to a byte range inside the shared commonMain strings file. The opt-in permits the internal
 * resource constructors.
 */
@file:OptIn(InternalResourceApi::class)

package galletra.composeapp.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * Path prefix shared by every resource item in this file.
 */
private const val MD: String = "composeResources/galletra.composeapp.generated.resources/"

/**
 * This is built on first access only, then reused.
 */
internal val Res.string.action_back: StringResource by lazy {
      StringResource("string:action_back", "action_back", setOf(
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 0, 27),
      ))
    }

/**
 * This string starts at byte 28 of the same file and is 48 bytes long.
 */
internal val Res.string.chat_share_join_code: StringResource by lazy {
      StringResource("string:chat_share_join_code", "chat_share_join_code", setOf(
        ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 28, 48),
      ))
    }
