/*
 * Exposes name-keyed maps of the module's generated resources, one per resource kind. Each map is
 * built lazily on first access and then reused. Only the drawable map is filled, by
 * _collectCommonMainDrawable0Resources. The string, string array, plural and font maps start
 * empty. The public extension properties on Res just return these cached maps, so every read gets
 * the same instance.
 */
@file:OptIn(InternalResourceApi::class)

package galletra.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * The lazy delegate uses the default synchronized mode, so concurrent first reads fill the map
 * only once.
 */
private val allDrawableResourcesDelegate: Map<String, DrawableResource> by lazy {
    val map = mutableMapOf<String, DrawableResource>()
    // Adds entries keyed by short name, for example "compose_multiplatform" to
    // Res.drawable.compose_multiplatform.
    _collectCommonMainDrawable0Resources(map)
    map
}

/**
 * No string resources are registered, so this map stays empty.
 */
private val allStringResourcesDelegate: Map<String, StringResource> by lazy {
    mutableMapOf<String, StringResource>()
}

private val allStringArrayResourcesDelegate: Map<String, StringArrayResource> by lazy {
    mutableMapOf<String, StringArrayResource>()
}

private val allPluralStringResourcesDelegate: Map<String, PluralStringResource> by lazy {
    mutableMapOf<String, PluralStringResource>()
}

private val allFontResourcesDelegate: Map<String, FontResource> by lazy {
    mutableMapOf<String, FontResource>()
}

/**
 * The map is mutable underneath but typed as Map, so callers cannot add entries through this
 * property.
 */
@ExperimentalResourceApi
public val Res.allDrawableResources: Map<String, DrawableResource>
    get() = allDrawableResourcesDelegate

@ExperimentalResourceApi
public val Res.allStringResources: Map<String, StringResource>
    get() = allStringResourcesDelegate

@ExperimentalResourceApi
public val Res.allStringArrayResources: Map<String, StringArrayResource>
    get() = allStringArrayResourcesDelegate

@ExperimentalResourceApi
public val Res.allPluralStringResources: Map<String, PluralStringResource>
    get() = allPluralStringResourcesDelegate

@ExperimentalResourceApi
public val Res.allFontResources: Map<String, FontResource>
    get() = allFontResourcesDelegate
