/*
 * Exposes three PNG drawables as Res.drawable extension getters. Each getter forwards to a lazily
 * built DrawableResource held in a private object. The collector at the end files each resource
 * under its bare name, and the desktop allDrawableResources map calls it once, on first read.
 */
package co.galnoren.terminal.gatewayapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Every item path is built from this prefix, so it must match the folder the packaged images are
 * read from.
 */
private const val MD: String = "composeResources/co.galnoren.terminal.gatewayapp.generated.resources/"

/**
 * Each drawable is one whole file under drawable/ (offset and size -1), decoded by its extension:
 * these are PNG placeholders.
 */
public val Res.drawable.ic_galnoren: DrawableResource
  get() = CommonMainDrawable0.ic_galnoren

public val Res.drawable.ic_galnoren_light: DrawableResource
  get() = CommonMainDrawable0.ic_galnoren_light

public val Res.drawable.tray_icon: DrawableResource
  get() = CommonMainDrawable0.tray_icon

/**
 * Keeping the lazy instances private means each public getter returns the single object built on
 * its first read.
 */
private object CommonMainDrawable0 {
  public val ic_galnoren: DrawableResource by lazy {
      DrawableResource("drawable:ic_galnoren", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_galnoren.png", -1, -1),
      ))
  }

  public val ic_galnoren_light: DrawableResource by lazy {
      DrawableResource("drawable:ic_galnoren_light", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_galnoren_light.png", -1, -1),
      ))
  }

  public val tray_icon: DrawableResource by lazy {
      DrawableResource("drawable:tray_icon", setOf(
        ResourceItem(setOf(), "${MD}drawable/tray_icon.png", -1, -1),
      ))
  }
}

/**
 * Map keys are bare names, without the "drawable:" prefix used in each resource's id; reading each
 * getter here builds all three entries.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  map.put("ic_galnoren", Res.drawable.ic_galnoren)
  map.put("ic_galnoren_light", Res.drawable.ic_galnoren_light)
  map.put("tray_icon", Res.drawable.tray_icon)
}
