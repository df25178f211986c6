/*
 * Declares the module's common drawable resources and registers them by name. Each drawable is a
 * lazily created DrawableResource whose file path begins with the shared resource directory in MD.
 */
@file:OptIn(InternalResourceApi::class, ExperimentalResourceApi::class)

package galletra.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

private const val MD: String = "composeResources/galletra.composeapp.generated.resources/"

@ExperimentalResourceApi
internal val Res.drawable.compose_multiplatform: DrawableResource by lazy {
      // The "drawable:" prefix forms the resource's id, while the map key below uses the bare
      // name.
      DrawableResource("drawable:compose_multiplatform", setOf(
        ResourceItem(emptySet(), "${MD}drawable/compose-multiplatform.xml", -1, -1),
      ))
    }

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // The key must match the property name so lookups in allDrawableResources find this drawable.
  map.put("compose_multiplatform", Res.drawable.compose_multiplatform)
}
