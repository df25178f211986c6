/*
 * Serves as the root for generated resource accessors and reads resource files by relative path.
 */
package galletra.composeapp.generated.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(ExperimentalResourceApi::class, InternalResourceApi::class)
public object Res {
  /**
   * These empty objects act as receivers for extension properties such as
   * Res.drawable.compose_multiplatform.
   */
  public object drawable
  public object string
  public object plurals
  public object array
  public object font

  /**
   * Prefixes the path with the same resource directory as MD, for example
   * "drawable/compose-multiplatform.xml".
   */
  public suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("${"composeResources/galletra.composeapp.generated.resources/$path"}")

  public fun getUri(path: String): String =
      getResourceUri("${"composeResources/galletra.composeapp.generated.resources/$path"}")
}
