package co.galnoren.terminal.gatewayapp.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * Shared path prefix for every entry below. Each full path is this prefix plus
 * "values/strings.commonMain.cvr", so moving the resource directory means changing only this
 * value.
 */
private const val MD = "composeResources/co.galnoren.terminal.gatewayapp.generated.resources/"

/**
 * Built on first access only. Kotlin's default lazy is synchronized, so concurrent first reads
 * still share one instance. The id adds a "string:" prefix to the plain key.
 */
val Res.string.status_online: StringResource by lazy {
      StringResource("string:status_online", "status_online", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5111, 29)
      ))
    }

val Res.string.status_processing: StringResource by lazy {
      StringResource("string:status_processing", "status_processing", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5141, 41)
      ))
    }

val Res.string.status_unknown: StringResource by lazy {
      StringResource("string:status_unknown", "status_unknown", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5183, 34)
      ))
    }

val Res.string.status_unreachable: StringResource by lazy {
      StringResource("string:status_unreachable", "status_unreachable", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5218, 42)
      ))
    }

val Res.string.terminal_id_label: StringResource by lazy {
      StringResource("string:terminal_id_label", "terminal_id_label", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5261, 45)
      ))
    }

val Res.string.test_connection: StringResource by lazy {
      StringResource("string:test_connection", "test_connection", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5307, 43)
      ))
    }

/**
 * Offsets follow the entries' order in the .cvr file, not the order of these properties.
 * test_mode_banner spans 5351 to 5418 (68 bytes) and test_mode starts at 5420, after it. An offset
 * or length that is off by even one byte reads into a neighbouring entry.
 */
val Res.string.test_mode: StringResource by lazy {
      StringResource("string:test_mode", "test_mode", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5420, 29)
      ))
    }

val Res.string.test_mode_banner: StringResource by lazy {
      StringResource("string:test_mode_banner", "test_mode_banner", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5351, 68)
      ))
    }

val Res.string.timeout_in_minutes: StringResource by lazy {
      StringResource("string:timeout_in_minutes", "timeout_in_minutes", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5450, 54)
      ))
    }

val Res.string.timestamp: StringResource by lazy {
      StringResource("string:timestamp", "timestamp", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5505, 29)
      ))
    }

val Res.string.transaction_timeout: StringResource by lazy {
      StringResource("string:transaction_timeout", "transaction_timeout", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5748, 55)
      ))
    }

/**
 * transaction_timeout_desc, at 5535 for 96 bytes, sits before transaction_timeout at 5748 in the
 * file. Each property must keep its own offset whatever their order here.
 */
val Res.string.transaction_timeout_desc: StringResource by lazy {
      StringResource("string:transaction_timeout_desc", "transaction_timeout_desc", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5535, 96)
      ))
    }

/**
 * _one and _other are two separate string resources, not a plural resource. Each key resolves to a
 * single fixed entry.
 */
val Res.string.transaction_timeout_subtitle_one: StringResource by lazy {
      StringResource("string:transaction_timeout_subtitle_one", "transaction_timeout_subtitle_one", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5632, 56)
      ))
    }

val Res.string.transaction_timeout_subtitle_other: StringResource by lazy {
      StringResource("string:transaction_timeout_subtitle_other", "transaction_timeout_subtitle_other", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5689, 58)
      ))
    }

val Res.string.up_to_date_message: StringResource by lazy {
      StringResource("string:up_to_date_message", "up_to_date_message", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5804, 74)
      ))
    }

val Res.string.up_to_date_title: StringResource by lazy {
      StringResource("string:up_to_date_title", "up_to_date_title", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5879, 40)
      ))
    }

val Res.string.update_available_badge: StringResource by lazy {
      StringResource("string:update_available_badge", "update_available_badge", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5920, 54)
      ))
    }

val Res.string.update_available_message: StringResource by lazy {
      StringResource("string:update_available_message", "update_available_message", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5975, 80)
      ))
    }

val Res.string.update_available_title: StringResource by lazy {
      StringResource("string:update_available_title", "update_available_title", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6056, 54)
      ))
    }

val Res.string.update_failed_message: StringResource by lazy {
      StringResource("string:update_failed_message", "update_failed_message", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6111, 81)
      ))
    }

val Res.string.update_failed_title: StringResource by lazy {
      StringResource("string:update_failed_title", "update_failed_title", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6193, 47)
      ))
    }

val Res.string.update_now: StringResource by lazy {
      StringResource("string:update_now", "update_now", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6241, 34)
      ))
    }

val Res.string.version: StringResource by lazy {
      StringResource("string:version", "version", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6276, 27)
      ))
    }

val Res.string.yes_clear: StringResource by lazy {
      StringResource("string:yes_clear", "yes_clear", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6304, 33)
      ))
    }

val Res.string.yes_delete: StringResource by lazy {
      StringResource("string:yes_delete", "yes_delete", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6338, 34)
      ))
    }

/**
 * Registers this file's 25 strings by key. Reading each property here forces its lazy
 * initialization. If a key is already in the map, put overwrites it, so every key must be unique
 * across all collector functions that fill the same map.
 */
@InternalResourceApi
internal fun _collectCommonMainString1Resources(map: MutableMap<String, StringResource>) {
  map.put("status_online", Res.string.status_online)
  map.put("status_processing", Res.string.status_processing)
  map.put("status_unknown", Res.string.status_unknown)
  map.put("status_unreachable", Res.string.status_unreachable)
  map.put("terminal_id_label", Res.string.terminal_id_label)
  map.put("test_connection", Res.string.test_connection)
  map.put("test_mode", Res.string.test_mode)
  map.put("test_mode_banner", Res.string.test_mode_banner)
  map.put("timeout_in_minutes", Res.string.timeout_in_minutes)
  map.put("timestamp", Res.string.timestamp)
  map.put("transaction_timeout", Res.string.transaction_timeout)
  map.put("transaction_timeout_desc", Res.string.transaction_timeout_desc)
  map.put("transaction_timeout_subtitle_one", Res.string.transaction_timeout_subtitle_one)
  map.put("transaction_timeout_subtitle_other", Res.string.transaction_timeout_subtitle_other)
  map.put("up_to_date_message", Res.string.up_to_date_message)
  map.put("up_to_date_title", Res.string.up_to_date_title)
  map.put("update_available_badge", Res.string.update_available_badge)
  map.put("update_available_message", Res.string.update_available_message)
  map.put("update_available_title", Res.string.update_available_title)
  map.put("update_failed_message", Res.string.update_failed_message)
  map.put("update_failed_title", Res.string.update_failed_title)
  map.put("update_now", Res.string.update_now)
  map.put("version", Res.string.version)
  map.put("yes_clear", Res.string.yes_clear)
  map.put("yes_delete", Res.string.yes_delete)
}
