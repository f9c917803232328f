/*
 * Provides desktop maps from resource key to Compose resource, one per resource kind, each built
 * lazily on first read by handing a fresh mutable map to collector functions that fill it, then
 * exposing it as a read-only Map.
 */
package co.galnoren.terminal.gatewayapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * Filled by a single collector, so a key that collector doesn't add is simply absent.
 */
internal actual val Res.allDrawableResources: Map<String, DrawableResource> by
    lazy { mutableMapOf<String, DrawableResource>().also { map -> _collectCommonMainDrawable0Resources(map) } }

/**
 * The three string collectors fill one shared map, in order; lazy builds it once on first read, so
 * later reads get the same instance.
 */
internal actual val Res.allStringResources: Map<String, StringResource> by
    lazy { mutableMapOf<String, StringResource>().also { map -> _collectCommonMainString0Resources(map);_collectCommonMainString1Resources(map);_collectCommonMainString2Resources(map) } }

/**
 * No collector runs, so this map stays empty and every lookup by key returns null.
 */
internal actual val Res.allStringArrayResources: Map<String, StringArrayResource> by
    lazy { mutableMapOf<String, StringArrayResource>().also { map -> } }

internal actual val Res.allPluralStringResources: Map<String, PluralStringResource> by
    lazy { mutableMapOf<String, PluralStringResource>().also { map -> } }

internal actual val Res.allFontResources: Map<String, FontResource> by
    lazy { mutableMapOf<String, FontResource>().also { map -> } }
