/*
 * Declares ten string resources as extension properties on Res.string and registers them by name
 * in a map the caller owns. Each property points at one byte range, an offset and a length, of the
 * shared values/strings.commonMain.cvr file. The StringResource is built only when the property is
 * first read, and the lazy delegate returns that same instance after that. The collect function
 * reads every property, so one call to it builds all ten.
 */
package co.galnoren.terminal.gatewayapp.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * Same prefix as in String0 and String1: the records of this file sit in the same .cvr, appended
 * after the ones those two files point at.
 */
private const val MD: String = "composeResources/co.galnoren.terminal.gatewayapp.generated.resources/"

/**
 * The id is "string:" plus the name. The single ResourceItem has an empty qualifier set, so it
 * applies in every configuration. It covers bytes 6373 through 6408, which is 36 bytes.
 */
val Res.string.close_search: StringResource by lazy {
      StringResource("string:close_search", "close_search", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6373, 36),
      ))
    }

/**
 * This record starts at 6410, one byte past the end of close_search (6373 + 36 = 6409). Most
 * records in this file are spaced one byte apart in the same way.
 */
val Res.string.confirmation_clear_logs: StringResource by lazy {
      StringResource("string:confirmation_clear_logs", "confirmation_clear_logs", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6410, 111),
      ))
    }

val Res.string.exporting_logs: StringResource by lazy {
      StringResource("string:exporting_logs", "exporting_logs", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6522, 46),
      ))
    }

/**
 * This record starts at 6627, not at 6569 where exporting_logs ends (6522 + 46 = 6568). No entry
 * of this file covers the bytes in between.
 */
val Res.string.go_to_settings: StringResource by lazy {
      StringResource("string:go_to_settings", "go_to_settings", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6627, 42),
      ))
    }

val Res.string.later_button: StringResource by lazy {
      StringResource("string:later_button", "later_button", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6670, 28),
      ))
    }

val Res.string.logs_title: StringResource by lazy {
      StringResource("string:logs_title", "logs_title", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6699, 26),
      ))
    }

val Res.string.ok_button: StringResource by lazy {
      StringResource("string:ok_button", "ok_button", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6726, 21),
      ))
    }

/**
 * Offsets follow the order of records in the .cvr, not the order of declaration. print_receipt
 * starts at 6847, just after print_receipt_subtitle ends (6748 + 98 = 6846).
 */
val Res.string.print_receipt: StringResource by lazy {
      StringResource("string:print_receipt", "print_receipt", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6847, 41),
      ))
    }

val Res.string.print_receipt_subtitle: StringResource by lazy {
      StringResource("string:print_receipt_subtitle", "print_receipt_subtitle", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6748, 98),
      ))
    }

val Res.string.update_now_button: StringResource by lazy {
      StringResource("string:update_now_button", "update_now_button", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6889, 41),
      ))
    }

/**
 * Callers must opt in to InternalResourceApi to use this. It fills a map owned by the caller with
 * this file's 10 entries, keyed by bare name.
 */
@InternalResourceApi
internal fun _collectCommonMainString2Resources(`map`: MutableMap<String, StringResource>) {
  // Reading each property here runs its lazy initializer if it has not run yet. put replaces an
  // existing value under the same name, so calling this twice leaves one entry per name.
  `map`.put("close_search", Res.string.close_search)
  `map`.put("confirmation_clear_logs", Res.string.confirmation_clear_logs)
  `map`.put("exporting_logs", Res.string.exporting_logs)
  `map`.put("go_to_settings", Res.string.go_to_settings)
  `map`.put("later_button", Res.string.later_button)
  `map`.put("logs_title", Res.string.logs_title)
  `map`.put("ok_button", Res.string.ok_button)
  `map`.put("print_receipt", Res.string.print_receipt)
  `map`.put("print_receipt_subtitle", Res.string.print_receipt_subtitle)
  `map`.put("update_now_button", Res.string.update_now_button)
}
