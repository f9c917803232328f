package co.galnoren.terminal.gatewayapp.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * Every item path below is built from this prefix, so it has to match the folder the packaged
 * resources sit under. If it doesn't, each item points at a file that cannot be read.
 */
private const val MD: String = "composeResources/co.galnoren.terminal.gatewayapp.generated.resources/"

/**
 * Each entry is built on first access and then reused. Kotlin's lazy is synchronized by default,
 * so concurrent first reads share one instance. The empty qualifier set makes the item the default
 * for every locale and configuration. The two numbers are a byte offset and a length into the .cvr
 * file. Here 5111 plus 29 ends before 5140, and the next entry starts at 5141, so one byte
 * separates entries.
 */
val Res.string.status_online: StringResource by lazy {
      // The first argument is the "string:"-prefixed id and the second is the bare key. The
      // collector below files the entry under the bare key.
      StringResource("string:status_online", "status_online", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5111, 29),
      ))
    }

val Res.string.status_processing: StringResource by lazy {
      StringResource("string:status_processing", "status_processing", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5141, 41),
      ))
    }

val Res.string.status_unknown: StringResource by lazy {
      StringResource("string:status_unknown", "status_unknown", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5183, 34),
      ))
    }

val Res.string.status_unreachable: StringResource by lazy {
      StringResource("string:status_unreachable", "status_unreachable", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5218, 42),
      ))
    }

val Res.string.terminal_id_label: StringResource by lazy {
      StringResource("string:terminal_id_label", "terminal_id_label", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5261, 45),
      ))
    }

val Res.string.test_connection: StringResource by lazy {
      StringResource("string:test_connection", "test_connection", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5307, 43),
      ))
    }

/**
 * The file does not follow declaration order here. test_mode_banner occupies 5351 to 5418, and
 * this entry starts at 5420. Changing one text's length therefore shifts every entry stored after
 * it in the file, not every entry after it in this list.
 */
val Res.string.test_mode: StringResource by lazy {
      StringResource("string:test_mode", "test_mode", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5420, 29),
      ))
    }

val Res.string.test_mode_banner: StringResource by lazy {
      StringResource("string:test_mode_banner", "test_mode_banner", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5351, 68),
      ))
    }

val Res.string.timeout_in_minutes: StringResource by lazy {
      StringResource("string:timeout_in_minutes", "timeout_in_minutes", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5450, 54),
      ))
    }

val Res.string.timestamp: StringResource by lazy {
      StringResource("string:timestamp", "timestamp", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5505, 29),
      ))
    }

/**
 * This text is stored after both subtitle entries, even though it is declared before them; 5689
 * plus 58 ends at 5746, just before 5748.
 */
val Res.string.transaction_timeout: StringResource by lazy {
      StringResource("string:transaction_timeout", "transaction_timeout", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5748, 55),
      ))
    }

val Res.string.transaction_timeout_desc: StringResource by lazy {
      StringResource("string:transaction_timeout_desc", "transaction_timeout_desc", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5535, 96),
      ))
    }

/**
 * These two keys only carry the "one" and "other" names. Each is a plain string resource, so
 * nothing in this file picks between them by count.
 */
val Res.string.transaction_timeout_subtitle_one: StringResource by lazy {
      StringResource("string:transaction_timeout_subtitle_one", "transaction_timeout_subtitle_one",
        setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5632, 56),
        )
      )
    }

val Res.string.transaction_timeout_subtitle_other: StringResource by lazy {
      StringResource("string:transaction_timeout_subtitle_other", "transaction_timeout_subtitle_other",
        setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5689, 58),
        )
      )
    }

val Res.string.up_to_date_message: StringResource by lazy {
      StringResource("string:up_to_date_message", "up_to_date_message", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5804, 74),
      ))
    }

val Res.string.up_to_date_title: StringResource by lazy {
      StringResource("string:up_to_date_title", "up_to_date_title", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5879, 40),
      ))
    }

val Res.string.update_available_badge: StringResource by lazy {
      StringResource("string:update_available_badge", "update_available_badge", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5920, 54),
      ))
    }

val Res.string.update_available_message: StringResource by lazy {
      StringResource("string:update_available_message", "update_available_message", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5975, 80),
      ))
    }

val Res.string.update_available_title: StringResource by lazy {
      StringResource("string:update_available_title", "update_available_title", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6056, 54),
      ))
    }

val Res.string.update_failed_message: StringResource by lazy {
      StringResource("string:update_failed_message", "update_failed_message", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6111, 81),
      ))
    }

val Res.string.update_failed_title: StringResource by lazy {
      StringResource("string:update_failed_title", "update_failed_title", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6193, 47),
      ))
    }

val Res.string.update_now: StringResource by lazy {
      StringResource("string:update_now", "update_now", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6241, 34),
      ))
    }

/**
 * This text is stored after its subtitle, which runs from 7373 to 7515. That is why its offset is
 * higher than the dialog entries declared below it.
 */
val Res.string.use_system_overlay: StringResource by lazy {
      StringResource("string:use_system_overlay", "use_system_overlay", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7517, 50),
      ))
    }

val Res.string.use_system_overlay_dialog_cancel: StringResource by lazy {
      StringResource("string:use_system_overlay_dialog_cancel", "use_system_overlay_dialog_cancel",
        setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6931, 48),
        )
      )
    }

val Res.string.use_system_overlay_dialog_confirm: StringResource by lazy {
      StringResource("string:use_system_overlay_dialog_confirm", "use_system_overlay_dialog_confirm",
        setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6980, 61),
        )
      )
    }

val Res.string.use_system_overlay_dialog_desc: StringResource by lazy {
      StringResource("string:use_system_overlay_dialog_desc", "use_system_overlay_dialog_desc", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7042, 262),
      ))
    }

val Res.string.use_system_overlay_dialog_title: StringResource by lazy {
      StringResource("string:use_system_overlay_dialog_title", "use_system_overlay_dialog_title",
        setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7305, 67),
        )
      )
    }

val Res.string.use_system_overlay_subtitle: StringResource by lazy {
      StringResource("string:use_system_overlay_subtitle", "use_system_overlay_subtitle", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7373, 143),
      ))
    }

val Res.string.version: StringResource by lazy {
      StringResource("string:version", "version", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6276, 27),
      ))
    }

val Res.string.galnoren_logo_content_description: StringResource by lazy {
      StringResource("string:galnoren_logo_content_description",
        "galnoren_logo_content_description", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6569, 57),
        )
      )
    }

val Res.string.yes_clear: StringResource by lazy {
      StringResource("string:yes_clear", "yes_clear", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6304, 33),
      ))
    }

val Res.string.yes_delete: StringResource by lazy {
      StringResource("string:yes_delete", "yes_delete", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6338, 34),
      ))
    }

/**
 * Callers must opt in to InternalResourceApi to use this. It fills a map owned by the caller with
 * this file's 32 entries, keyed by bare name. Reading each property here runs its lazy
 * initializer, so after this call every entry in this file has been built. put replaces any entry
 * already stored under the same key, so a key repeated by another collector keeps whichever value
 * was written last.
 */
@InternalResourceApi
internal fun _collectCommonMainString1Resources(`map`: MutableMap<String, StringResource>) {
  `map`.put("status_online", Res.string.status_online)
  `map`.put("status_processing", Res.string.status_processing)
  `map`.put("status_unknown", Res.string.status_unknown)
  `map`.put("status_unreachable", Res.string.status_unreachable)
  `map`.put("terminal_id_label", Res.string.terminal_id_label)
  `map`.put("test_connection", Res.string.test_connection)
  `map`.put("test_mode", Res.string.test_mode)
  `map`.put("test_mode_banner", Res.string.test_mode_banner)
  `map`.put("timeout_in_minutes", Res.string.timeout_in_minutes)
  `map`.put("timestamp", Res.string.timestamp)
  `map`.put("transaction_timeout", Res.string.transaction_timeout)
  `map`.put("transaction_timeout_desc", Res.string.transaction_timeout_desc)
  `map`.put("transaction_timeout_subtitle_one", Res.string.transaction_timeout_subtitle_one)
  `map`.put("transaction_timeout_subtitle_other", Res.string.transaction_timeout_subtitle_other)
  `map`.put("up_to_date_message", Res.string.up_to_date_message)
  `map`.put("up_to_date_title", Res.string.up_to_date_title)
  `map`.put("update_available_badge", Res.string.update_available_badge)
  `map`.put("update_available_message", Res.string.update_available_message)
  `map`.put("update_available_title", Res.string.update_available_title)
  `map`.put("update_failed_message", Res.string.update_failed_message)
  `map`.put("update_failed_title", Res.string.update_failed_title)
  `map`.put("update_now", Res.string.update_now)
  `map`.put("use_system_overlay", Res.string.use_system_overlay)
  `map`.put("use_system_overlay_dialog_cancel", Res.string.use_system_overlay_dialog_cancel)
  `map`.put("use_system_overlay_dialog_confirm", Res.string.use_system_overlay_dialog_confirm)
  `map`.put("use_system_overlay_dialog_desc", Res.string.use_system_overlay_dialog_desc)
  `map`.put("use_system_overlay_dialog_title", Res.string.use_system_overlay_dialog_title)
  `map`.put("use_system_overlay_subtitle", Res.string.use_system_overlay_subtitle)
  `map`.put("version", Res.string.version)
  `map`.put("galnoren_logo_content_description", Res.string.galnoren_logo_content_description)
  `map`.put("yes_clear", Res.string.yes_clear)
  `map`.put("yes_delete", Res.string.yes_delete)
}
