/*
 * Registers 100 string resources under their keys. Each one is exposed as a typed StringResource
 * that points at a slice of a single values file, strings.commonMain.cvr, found under the MD
 * prefix. Every string is built in one place, a lazy property of the private CommonMainString0
 * object. It is reached two ways: through the Res.string extension property of the same name,
 * which just forwards to it, and through _collectCommonMainString0Resources, which puts it into a
 * caller's map by key. Since the object caches each instance on first read, both routes hand out
 * the same objects and may be used in any order.
 */
package co.galnoren.terminal.gatewayapp.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * Folder prefix shared by all 100 ResourceItems. Each one appends values/strings.commonMain.cvr,
 * giving
 * composeResources/co.galnoren.terminal.gatewayapp.generated.resources/values/strings.commonMain.cvr.
 * Every resource points into that one file through this constant, so changing it relocates all of
 * them at once. The offsets below only make sense for the file at that path.
 */
private const val MD: String = "composeResources/co.galnoren.terminal.gatewayapp.generated.resources/"

/**
 * InternalResourceApi is an opt-in marker from the Compose resources library. Because this
 * function carries it, any code that calls it must opt in too, with the same annotation or an
 * OptIn, or the compiler flags the call.
 */
@InternalResourceApi
internal fun _collectCommonMainString0Resources(map: MutableMap<String, StringResource>) {
  // put overwrites: if the incoming map already holds a value under "active" or any later key, the
  // value from this file replaces it. The 100 keys written here are all distinct, so their order
  // among themselves does not affect the final map.
  map.put("active", Res.string.active)
  map.put("add_device", Res.string.add_device)
  map.put("add_your_first_device", Res.string.add_your_first_device)
  map.put("api_key_missing", Res.string.api_key_missing)
  map.put("api_keys_saved_successfully", Res.string.api_keys_saved_successfully)
  map.put("app_logo", Res.string.app_logo)
  map.put("app_subtitle", Res.string.app_subtitle)
  map.put("app_title", Res.string.app_title)
  map.put("appearance", Res.string.appearance)
  map.put("appearance_subtitle", Res.string.appearance_subtitle)
  map.put("auth", Res.string.auth)
  map.put("back", Res.string.back)
  map.put("cancel", Res.string.cancel)
  map.put("card_timeout", Res.string.card_timeout)
  map.put("check_for_updates", Res.string.check_for_updates)
  map.put("clear_confirmation_text", Res.string.clear_confirmation_text)
  map.put("clear_confirmation_title", Res.string.clear_confirmation_title)
  map.put("clear_logs", Res.string.clear_logs)
  map.put("client_to_client", Res.string.client_to_client)
  map.put("close_logs", Res.string.close_logs)
  map.put("confirm_live_mode_switch_message", Res.string.confirm_live_mode_switch_message)
  map.put("confirm_live_mode_switch_title", Res.string.confirm_live_mode_switch_title)
  map.put("confirm_test_mode_switch_message", Res.string.confirm_test_mode_switch_message)
  map.put("confirm_test_mode_switch_title", Res.string.confirm_test_mode_switch_title)
  map.put("confirm_update_message", Res.string.confirm_update_message)
  map.put("confirm_update_title", Res.string.confirm_update_title)
  map.put("connection_type", Res.string.connection_type)
  map.put("connection_type_subtitle", Res.string.connection_type_subtitle)
  map.put("data_management", Res.string.data_management)
  map.put("delete", Res.string.delete)
  map.put("delete_confirmation_text", Res.string.delete_confirmation_text)
  map.put("delete_confirmation_title", Res.string.delete_confirmation_title)
  map.put("delete_device", Res.string.delete_device)
  map.put("device", Res.string.device)
  map.put("device_added_successfully", Res.string.device_added_successfully)
  map.put("device_deleted_successfully", Res.string.device_deleted_successfully)
  map.put("device_edited_successfully", Res.string.device_edited_successfully)
  map.put("device_id", Res.string.device_id)
  map.put("devices", Res.string.devices)
  map.put("downloading_update_message", Res.string.downloading_update_message)
  map.put("downloading_update_title", Res.string.downloading_update_title)
  map.put("edc_ip_label", Res.string.edc_ip_label)
  map.put("edit", Res.string.edit)
  map.put("edit_device", Res.string.edit_device)
  map.put("export_config", Res.string.export_config)
  map.put("export_config_subtitle", Res.string.export_config_subtitle)
  map.put("force_update_title", Res.string.force_update_title)
  map.put("gateway", Res.string.gateway)
  map.put("gateway_ip_address", Res.string.gateway_ip_address)
  map.put("general", Res.string.general)
  map.put("host_to_host", Res.string.host_to_host)
  map.put("import_config", Res.string.import_config)
  map.put("import_config_subtitle", Res.string.import_config_subtitle)
  map.put("installing_update_message", Res.string.installing_update_message)
  map.put("installing_update_title", Res.string.installing_update_title)
  map.put("invalid_api_key", Res.string.invalid_api_key)
  map.put("invalid_terminal_id_error", Res.string.invalid_terminal_id_error)
  map.put("ip_address", Res.string.ip_address)
  map.put("ip_address_hint", Res.string.ip_address_hint)
  map.put("later", Res.string.later)
  map.put("level", Res.string.level)
  map.put("loading", Res.string.loading)
  map.put("logs", Res.string.logs)
  map.put("manage_api_keys", Res.string.manage_api_keys)
  map.put("manage_api_keys_subtitle", Res.string.manage_api_keys_subtitle)
  map.put("message", Res.string.message)
  map.put("minutes", Res.string.minutes)
  map.put("navigate", Res.string.navigate)
  map.put("network", Res.string.network)
  map.put("no_devices_found_subtitle", Res.string.no_devices_found_subtitle)
  map.put("no_devices_found_title", Res.string.no_devices_found_title)
  map.put("no_devices_message", Res.string.no_devices_message)
  map.put("no_devices_yet_title", Res.string.no_devices_yet_title)
  map.put("ok", Res.string.ok)
  map.put("proceed", Res.string.proceed)
  map.put("qr_timeout", Res.string.qr_timeout)
  map.put("quick_tips", Res.string.quick_tips)
  map.put("quick_tips_restart", Res.string.quick_tips_restart)
  map.put("quick_tips_test_mode", Res.string.quick_tips_test_mode)
  map.put("refresh", Res.string.refresh)
  map.put("release_notes", Res.string.release_notes)
  map.put("restart", Res.string.restart)
  map.put("restart_n", Res.string.restart_n)
  map.put("retry", Res.string.retry)
  map.put("save", Res.string.save)
  map.put("save_changes", Res.string.save_changes)
  map.put("search", Res.string.search)
  map.put("search_logs", Res.string.search_logs)
  map.put("search_placeholder", Res.string.search_placeholder)
  map.put("security", Res.string.security)
  map.put("server", Res.string.server)
  map.put("service", Res.string.service)
  map.put("service_running", Res.string.service_running)
  map.put("service_stopped", Res.string.service_stopped)
  map.put("settings", Res.string.settings)
  map.put("signed_and_validated", Res.string.signed_and_validated)
  map.put("sort_logs", Res.string.sort_logs)
  map.put("status_connecting", Res.string.status_connecting)
  map.put("status_disabled", Res.string.status_disabled)
  // Last entry. A string declared in the object and given an accessor but left out of this list
  // still works as Res.string.x, yet it is absent from the map. Adding or removing a string
  // therefore means editing this list, the object property and the accessor together.
  map.put("status_idle", Res.string.status_idle)
}

/**
 * This accessor sits ahead of the object while the other 99 follow it; Kotlin resolves top-level
 * declarations regardless of order, so placement changes nothing. The getter has no backing field
 * and reads CommonMainString0.active on every call, getting the cached instance after the first.
 */
public val Res.string.active: StringResource
  get() = CommonMainString0.active

/**
 * Private, so its properties are reachable from outside this file only through the Res.string
 * accessors and the map filler. Initializing the object only installs 100 lazy delegates; a
 * StringResource is created when its property is first read. The default lazy mode synchronizes
 * that first read, so threads racing on it all get one instance.
 */
private object CommonMainString0 {
  /**
   * The id is the key with a "string:" prefix, and the key is the same text used in the map. The
   * single ResourceItem has an empty qualifier set, which the Compose resources library treats as
   * matching any locale, theme or density, so this is the only variant. Offset 10 and size 22
   * cover bytes 10 through 31 of the file.
   */
  public val active: StringResource by lazy {
      StringResource("string:active", "active", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10, 22),
      ))
  }

  /**
   * Offset 33 with size 34 covers bytes 33 through 66, starting one byte after active ends at 31;
   * add_your_first_device then starts at 68. Checked across the whole object, every range ends
   * exactly one byte before the next higher offset begins, from 10 up to status_idle ending at
   * 5109. No two ranges overlap.
   */
  public val add_device: StringResource by lazy {
      StringResource("string:add_device", "add_device", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 33, 34),
      ))
  }

  /**
   * 57 bytes, 68 through 124; api_key_missing follows at 126, keeping the one-byte spacing.
   */
  public val add_your_first_device: StringResource by lazy {
      StringResource("string:add_your_first_device", "add_your_first_device", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 68, 57),
      ))
  }

  public val api_key_missing: StringResource by lazy {
      StringResource("string:api_key_missing", "api_key_missing", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 126, 43),
      ))
  }

  public val api_keys_saved_successfully: StringResource by lazy {
      StringResource("string:api_keys_saved_successfully", "api_keys_saved_successfully", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 170, 75),
      ))
  }

  public val app_logo: StringResource by lazy {
      StringResource("string:app_logo", "app_logo", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 246, 28),
      ))
  }

  public val app_subtitle: StringResource by lazy {
      StringResource("string:app_subtitle", "app_subtitle", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 275, 48),
      ))
  }

  public val app_title: StringResource by lazy {
      StringResource("string:app_title", "app_title", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 324, 29),
      ))
  }

  /**
   * Declared before appearance_subtitle yet stored after it: that range runs 354 through 416 and
   * this one starts at 418. Declaration order here does not follow byte order, so when checking an
   * offset, compare it with the next range in the file, not the next property.
   */
  public val appearance: StringResource by lazy {
      StringResource("string:appearance", "appearance", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 418, 34),
      ))
  }

  /**
   * Wherever one key extends another, the longer keys' ranges come before the shorter key's in the
   * file. That holds here and for connection_type, delete, device, edit, export_config, gateway,
   * import_config, ip_address, manage_api_keys, quick_tips, restart, save, search and service.
   * This subtitle covers bytes 354 through 416.
   */
  public val appearance_subtitle: StringResource by lazy {
      StringResource("string:appearance_subtitle", "appearance_subtitle", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 354, 63),
      ))
  }

  public val auth: StringResource by lazy {
      StringResource("string:auth", "auth", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 453, 20),
      ))
  }

  public val back: StringResource by lazy {
      StringResource("string:back", "back", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 474, 20),
      ))
  }

  public val cancel: StringResource by lazy {
      StringResource("string:cancel", "cancel", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 495, 22),
      ))
  }

  public val card_timeout: StringResource by lazy {
      StringResource("string:card_timeout", "card_timeout", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 518, 36),
      ))
  }

  public val check_for_updates: StringResource by lazy {
      StringResource("string:check_for_updates", "check_for_updates", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 555, 49),
      ))
  }

  /**
   * 127 bytes, 605 through 731; clear_confirmation_title follows at 733. Sizes in this object
   * range from 14 to 200 and are given as literals, not computed, so each must match the file
   * exactly.
   */
  public val clear_confirmation_text: StringResource by lazy {
      StringResource("string:clear_confirmation_text", "clear_confirmation_text", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 605, 127),
      ))
  }

  public val clear_confirmation_title: StringResource by lazy {
      StringResource("string:clear_confirmation_title", "clear_confirmation_title", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 733, 48),
      ))
  }

  public val clear_logs: StringResource by lazy {
      StringResource("string:clear_logs", "clear_logs", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 782, 34),
      ))
  }

  public val client_to_client: StringResource by lazy {
      StringResource("string:client_to_client", "client_to_client", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 817, 48),
      ))
  }

  public val close_logs: StringResource by lazy {
      StringResource("string:close_logs", "close_logs", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 866, 34),
      ))
  }

  /**
   * 200 bytes, 901 through 1100, the largest range here, against 14 for ok. Because the ranges sit
   * back to back, a range whose size changes moves every later range by the same amount. If this
   * one grew by 10 bytes, confirm_live_mode_switch_title would have to move from 1102 to 1112, and
   * so on to the end.
   */
  public val confirm_live_mode_switch_message: StringResource by lazy {
      StringResource("string:confirm_live_mode_switch_message", "confirm_live_mode_switch_message", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 901, 200),
      ))
  }

  /**
   * This and confirm_test_mode_switch_title both have size 74 but their own offsets, 1102 and
   * 1366. Each StringResource holds only its own range, so matching sizes link nothing.
   */
  public val confirm_live_mode_switch_title: StringResource by lazy {
      StringResource("string:confirm_live_mode_switch_title", "confirm_live_mode_switch_title", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1102, 74),
      ))
  }

  public val confirm_test_mode_switch_message: StringResource by lazy {
      StringResource("string:confirm_test_mode_switch_message", "confirm_test_mode_switch_message", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1177, 188),
      ))
  }

  public val confirm_test_mode_switch_title: StringResource by lazy {
      StringResource("string:confirm_test_mode_switch_title", "confirm_test_mode_switch_title", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1366, 74),
      ))
  }

  public val confirm_update_message: StringResource by lazy {
      StringResource("string:confirm_update_message", "confirm_update_message", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1441, 146),
      ))
  }

  public val confirm_update_title: StringResource by lazy {
      StringResource("string:confirm_update_title", "confirm_update_title", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1588, 48),
      ))
  }

  /**
   * Starts at 1714, one byte after connection_type_subtitle, which covers 1637 through 1712; the
   * longer key again comes first.
   */
  public val connection_type: StringResource by lazy {
      StringResource("string:connection_type", "connection_type", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1714, 43),
      ))
  }

  public val connection_type_subtitle: StringResource by lazy {
      StringResource("string:connection_type_subtitle", "connection_type_subtitle", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1637, 76),
      ))
  }

  public val data_management: StringResource by lazy {
      StringResource("string:data_management", "data_management", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1758, 43),
      ))
  }

  /**
   * Bytes 2031 through 2052, placed after delete_confirmation_text, delete_confirmation_title and
   * delete_device, which together fill 1802 through 2029. device_added_successfully resumes at
   * 2054.
   */
  public val delete: StringResource by lazy {
      StringResource("string:delete", "delete", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2031, 22),
      ))
  }

  public val delete_confirmation_text: StringResource by lazy {
      StringResource("string:delete_confirmation_text", "delete_confirmation_text", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1802, 132),
      ))
  }

  public val delete_confirmation_title: StringResource by lazy {
      StringResource("string:delete_confirmation_title", "delete_confirmation_title", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1935, 53),
      ))
  }

  public val delete_device: StringResource by lazy {
      StringResource("string:delete_device", "delete_device", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1989, 41),
      ))
  }

  /**
   * Bytes 2333 through 2354. The five keys extending it, device_added_successfully through
   * devices, fill 2054 to 2331 ahead of it, so the shorter key closes the group in file order.
   */
  public val device: StringResource by lazy {
      StringResource("string:device", "device", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2333, 22),
      ))
  }

  public val device_added_successfully: StringResource by lazy {
      StringResource("string:device_added_successfully", "device_added_successfully", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2054, 69),
      ))
  }

  public val device_deleted_successfully: StringResource by lazy {
      StringResource("string:device_deleted_successfully", "device_deleted_successfully", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2124, 75),
      ))
  }

  public val device_edited_successfully: StringResource by lazy {
      StringResource("string:device_edited_successfully", "device_edited_successfully", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2200, 70),
      ))
  }

  public val device_id: StringResource by lazy {
      StringResource("string:device_id", "device_id", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2271, 33),
      ))
  }

  public val devices: StringResource by lazy {
      StringResource("string:devices", "devices", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2305, 27),
      ))
  }

  public val downloading_update_message: StringResource by lazy {
      StringResource("string:downloading_update_message", "downloading_update_message", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2356, 98),
      ))
  }

  public val downloading_update_title: StringResource by lazy {
      StringResource("string:downloading_update_title", "downloading_update_title", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2455, 56),
      ))
  }

  public val edc_ip_label: StringResource by lazy {
      StringResource("string:edc_ip_label", "edc_ip_label", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2512, 40),
      ))
  }

  /**
   * Bytes 2589 through 2608, right after edit_device at 2553 through 2587.
   */
  public val edit: StringResource by lazy {
      StringResource("string:edit", "edit", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2589, 20),
      ))
  }

  public val edit_device: StringResource by lazy {
      StringResource("string:edit_device", "edit_device", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2553, 35),
      ))
  }

  public val export_config: StringResource by lazy {
      StringResource("string:export_config", "export_config", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2685, 49),
      ))
  }

  /**
   * Bytes 2610 through 2683; export_config follows at 2685 and runs to 2733.
   */
  public val export_config_subtitle: StringResource by lazy {
      StringResource("string:export_config_subtitle", "export_config_subtitle", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2610, 74),
      ))
  }

  public val force_update_title: StringResource by lazy {
      StringResource("string:force_update_title", "force_update_title", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2735, 46),
      ))
  }

  public val gateway: StringResource by lazy {
      StringResource("string:gateway", "gateway", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2833, 27),
      ))
  }

  /**
   * Bytes 2782 through 2831, before gateway at 2833 through 2859.
   */
  public val gateway_ip_address: StringResource by lazy {
      StringResource("string:gateway_ip_address", "gateway_ip_address", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2782, 50),
      ))
  }

  public val general: StringResource by lazy {
      StringResource("string:general", "general", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2861, 27),
      ))
  }

  public val host_to_host: StringResource by lazy {
      StringResource("string:host_to_host", "host_to_host", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2889, 36),
      ))
  }

  public val import_config: StringResource by lazy {
      StringResource("string:import_config", "import_config", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2993, 49),
      ))
  }

  /**
   * Bytes 2926 through 2991, before import_config at 2993 through 3041.
   */
  public val import_config_subtitle: StringResource by lazy {
      StringResource("string:import_config_subtitle", "import_config_subtitle", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2926, 66),
      ))
  }

  public val installing_update_message: StringResource by lazy {
      StringResource("string:installing_update_message", "installing_update_message", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3043, 93),
      ))
  }

  public val installing_update_title: StringResource by lazy {
      StringResource("string:installing_update_title", "installing_update_title", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3137, 55),
      ))
  }

  public val invalid_api_key: StringResource by lazy {
      StringResource("string:invalid_api_key", "invalid_api_key", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3193, 43),
      ))
  }

  public val invalid_terminal_id_error: StringResource by lazy {
      StringResource("string:invalid_terminal_id_error", "invalid_terminal_id_error", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3237, 121),
      ))
  }

  public val ip_address: StringResource by lazy {
      StringResource("string:ip_address", "ip_address", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3411, 34),
      ))
  }

  /**
   * Bytes 3359 through 3409, before ip_address at 3411 through 3444; later picks up at 3446.
   */
  public val ip_address_hint: StringResource by lazy {
      StringResource("string:ip_address_hint", "ip_address_hint", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3359, 51),
      ))
  }

  public val later: StringResource by lazy {
      StringResource("string:later", "later", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3446, 21),
      ))
  }

  public val level: StringResource by lazy {
      StringResource("string:level", "level", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3468, 21),
      ))
  }

  public val loading: StringResource by lazy {
      StringResource("string:loading", "loading", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3490, 27),
      ))
  }

  public val logs: StringResource by lazy {
      StringResource("string:logs", "logs", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3518, 20),
      ))
  }

  public val manage_api_keys: StringResource by lazy {
      StringResource("string:manage_api_keys", "manage_api_keys", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3620, 43),
      ))
  }

  /**
   * Bytes 3539 through 3618, ahead of manage_api_keys at 3620 through 3662.
   */
  public val manage_api_keys_subtitle: StringResource by lazy {
      StringResource("string:manage_api_keys_subtitle", "manage_api_keys_subtitle", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3539, 80),
      ))
  }

  public val message: StringResource by lazy {
      StringResource("string:message", "message", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3664, 27),
      ))
  }

  public val minutes: StringResource by lazy {
      StringResource("string:minutes", "minutes", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3692, 27),
      ))
  }

  public val navigate: StringResource by lazy {
      StringResource("string:navigate", "navigate", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3720, 28),
      ))
  }

  public val network: StringResource by lazy {
      StringResource("string:network", "network", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3749, 27),
      ))
  }

  /**
   * 121 bytes, 3777 through 3897, the same size as invalid_terminal_id_error at 3237;
   * no_devices_found_title follows at 3899.
   */
  public val no_devices_found_subtitle: StringResource by lazy {
      StringResource("string:no_devices_found_subtitle", "no_devices_found_subtitle", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3777, 121),
      ))
  }

  public val no_devices_found_title: StringResource by lazy {
      StringResource("string:no_devices_found_title", "no_devices_found_title", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3899, 54),
      ))
  }

  public val no_devices_message: StringResource by lazy {
      StringResource("string:no_devices_message", "no_devices_message", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3954, 114),
      ))
  }

  public val no_devices_yet_title: StringResource by lazy {
      StringResource("string:no_devices_yet_title", "no_devices_yet_title", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4069, 48),
      ))
  }

  /**
   * The smallest range here, 14 bytes from 4118 through 4131; proceed starts at 4133.
   */
  public val ok: StringResource by lazy {
      StringResource("string:ok", "ok", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4118, 14),
      ))
  }

  public val proceed: StringResource by lazy {
      StringResource("string:proceed", "proceed", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4133, 27),
      ))
  }

  public val qr_timeout: StringResource by lazy {
      StringResource("string:qr_timeout", "qr_timeout", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4161, 34),
      ))
  }

  /**
   * Starts at 4372, after both quick_tips_restart (4196 through 4281) and quick_tips_test_mode
   * (4283 through 4370), so the two longer keys precede it.
   */
  public val quick_tips: StringResource by lazy {
      StringResource("string:quick_tips", "quick_tips", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4372, 34),
      ))
  }

  public val quick_tips_restart: StringResource by lazy {
      StringResource("string:quick_tips_restart", "quick_tips_restart", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4196, 86),
      ))
  }

  public val quick_tips_test_mode: StringResource by lazy {
      StringResource("string:quick_tips_test_mode", "quick_tips_test_mode", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4283, 88),
      ))
  }

  public val refresh: StringResource by lazy {
      StringResource("string:refresh", "refresh", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4407, 27),
      ))
  }

  public val release_notes: StringResource by lazy {
      StringResource("string:release_notes", "release_notes", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4435, 41),
      ))
  }

  /**
   * Bytes 4511 through 4537, one byte after restart_n ends at 4509.
   */
  public val restart: StringResource by lazy {
      StringResource("string:restart", "restart", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4511, 27),
      ))
  }

  public val restart_n: StringResource by lazy {
      StringResource("string:restart_n", "restart_n", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4477, 33),
      ))
  }

  public val retry: StringResource by lazy {
      StringResource("string:retry", "retry", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4539, 21),
      ))
  }

  public val save: StringResource by lazy {
      StringResource("string:save", "save", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4598, 20),
      ))
  }

  /**
   * Bytes 4561 through 4596, before save at 4598 through 4617.
   */
  public val save_changes: StringResource by lazy {
      StringResource("string:save_changes", "save_changes", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4561, 36),
      ))
  }

  /**
   * Bytes 4710 through 4731, after search_logs (4619 through 4657) and search_placeholder (4659
   * through 4708).
   */
  public val search: StringResource by lazy {
      StringResource("string:search", "search", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4710, 22),
      ))
  }

  public val search_logs: StringResource by lazy {
      StringResource("string:search_logs", "search_logs", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4619, 39),
      ))
  }

  public val search_placeholder: StringResource by lazy {
      StringResource("string:search_placeholder", "search_placeholder", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4659, 50),
      ))
  }

  public val security: StringResource by lazy {
      StringResource("string:security", "security", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4733, 28),
      ))
  }

  public val server: StringResource by lazy {
      StringResource("string:server", "server", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4762, 22),
      ))
  }

  /**
   * Bytes 4865 through 4891, after service_running (4785 through 4823) and service_stopped (4825
   * through 4863).
   */
  public val service: StringResource by lazy {
      StringResource("string:service", "service", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4865, 27),
      ))
  }

  public val service_running: StringResource by lazy {
      StringResource("string:service_running", "service_running", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4785, 39),
      ))
  }

  public val service_stopped: StringResource by lazy {
      StringResource("string:service_stopped", "service_stopped", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4825, 39),
      ))
  }

  public val settings: StringResource by lazy {
      StringResource("string:settings", "settings", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4893, 28),
      ))
  }

  public val signed_and_validated: StringResource by lazy {
      StringResource("string:signed_and_validated", "signed_and_validated", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4922, 52),
      ))
  }

  public val sort_logs: StringResource by lazy {
      StringResource("string:sort_logs", "sort_logs", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4975, 29),
      ))
  }

  public val status_connecting: StringResource by lazy {
      StringResource("string:status_connecting", "status_connecting", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5005, 41),
      ))
  }

  public val status_disabled: StringResource by lazy {
      StringResource("string:status_disabled", "status_disabled", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5047, 35),
      ))
  }

  /**
   * Highest offset in the object: 5083 plus 27 ends at byte 5109. The file must therefore hold at
   * least 5110 bytes for every range here to be readable.
   */
  public val status_idle: StringResource by lazy {
      StringResource("string:status_idle", "status_idle", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5083, 27),
      ))
  }
}

/**
 * From here down, each accessor forwards to the same-named object property. Renaming a string
 * therefore means changing the map key, the StringResource id and key, the object property and
 * this extension together.
 */
public val Res.string.add_device: StringResource
  get() = CommonMainString0.add_device

public val Res.string.add_your_first_device: StringResource
  get() = CommonMainString0.add_your_first_device

public val Res.string.api_key_missing: StringResource
  get() = CommonMainString0.api_key_missing

public val Res.string.api_keys_saved_successfully: StringResource
  get() = CommonMainString0.api_keys_saved_successfully

public val Res.string.app_logo: StringResource
  get() = CommonMainString0.app_logo

public val Res.string.app_subtitle: StringResource
  get() = CommonMainString0.app_subtitle

public val Res.string.app_title: StringResource
  get() = CommonMainString0.app_title

public val Res.string.appearance: StringResource
  get() = CommonMainString0.appearance

public val Res.string.appearance_subtitle: StringResource
  get() = CommonMainString0.appearance_subtitle

public val Res.string.auth: StringResource
  get() = CommonMainString0.auth

public val Res.string.back: StringResource
  get() = CommonMainString0.back

public val Res.string.cancel: StringResource
  get() = CommonMainString0.cancel

public val Res.string.card_timeout: StringResource
  get() = CommonMainString0.card_timeout

public val Res.string.check_for_updates: StringResource
  get() = CommonMainString0.check_for_updates

public val Res.string.clear_confirmation_text: StringResource
  get() = CommonMainString0.clear_confirmation_text

public val Res.string.clear_confirmation_title: StringResource
  get() = CommonMainString0.clear_confirmation_title

public val Res.string.clear_logs: StringResource
  get() = CommonMainString0.clear_logs

public val Res.string.client_to_client: StringResource
  get() = CommonMainString0.client_to_client

public val Res.string.close_logs: StringResource
  get() = CommonMainString0.close_logs

public val Res.string.confirm_live_mode_switch_message: StringResource
  get() = CommonMainString0.confirm_live_mode_switch_message

public val Res.string.confirm_live_mode_switch_title: StringResource
  get() = CommonMainString0.confirm_live_mode_switch_title

public val Res.string.confirm_test_mode_switch_message: StringResource
  get() = CommonMainString0.confirm_test_mode_switch_message

public val Res.string.confirm_test_mode_switch_title: StringResource
  get() = CommonMainString0.confirm_test_mode_switch_title

public val Res.string.confirm_update_message: StringResource
  get() = CommonMainString0.confirm_update_message

public val Res.string.confirm_update_title: StringResource
  get() = CommonMainString0.confirm_update_title

public val Res.string.connection_type: StringResource
  get() = CommonMainString0.connection_type

public val Res.string.connection_type_subtitle: StringResource
  get() = CommonMainString0.connection_type_subtitle

public val Res.string.data_management: StringResource
  get() = CommonMainString0.data_management

/**
 * Res.string.delete is an extension property, not a member of Res.string. Call sites outside this
 * package see it only after importing it by name or with a wildcard on this package.
 */
public val Res.string.delete: StringResource
  get() = CommonMainString0.delete

public val Res.string.delete_confirmation_text: StringResource
  get() = CommonMainString0.delete_confirmation_text

public val Res.string.delete_confirmation_title: StringResource
  get() = CommonMainString0.delete_confirmation_title

public val Res.string.delete_device: StringResource
  get() = CommonMainString0.delete_device

public val Res.string.device: StringResource
  get() = CommonMainString0.device

public val Res.string.device_added_successfully: StringResource
  get() = CommonMainString0.device_added_successfully

public val Res.string.device_deleted_successfully: StringResource
  get() = CommonMainString0.device_deleted_successfully

public val Res.string.device_edited_successfully: StringResource
  get() = CommonMainString0.device_edited_successfully

public val Res.string.device_id: StringResource
  get() = CommonMainString0.device_id

public val Res.string.devices: StringResource
  get() = CommonMainString0.devices

public val Res.string.downloading_update_message: StringResource
  get() = CommonMainString0.downloading_update_message

public val Res.string.downloading_update_title: StringResource
  get() = CommonMainString0.downloading_update_title

public val Res.string.edc_ip_label: StringResource
  get() = CommonMainString0.edc_ip_label

public val Res.string.edit: StringResource
  get() = CommonMainString0.edit

public val Res.string.edit_device: StringResource
  get() = CommonMainString0.edit_device

public val Res.string.export_config: StringResource
  get() = CommonMainString0.export_config

public val Res.string.export_config_subtitle: StringResource
  get() = CommonMainString0.export_config_subtitle

public val Res.string.force_update_title: StringResource
  get() = CommonMainString0.force_update_title

public val Res.string.gateway: StringResource
  get() = CommonMainString0.gateway

public val Res.string.gateway_ip_address: StringResource
  get() = CommonMainString0.gateway_ip_address

public val Res.string.general: StringResource
  get() = CommonMainString0.general

public val Res.string.host_to_host: StringResource
  get() = CommonMainString0.host_to_host

public val Res.string.import_config: StringResource
  get() = CommonMainString0.import_config

public val Res.string.import_config_subtitle: StringResource
  get() = CommonMainString0.import_config_subtitle

public val Res.string.installing_update_message: StringResource
  get() = CommonMainString0.installing_update_message

public val Res.string.installing_update_title: StringResource
  get() = CommonMainString0.installing_update_title

public val Res.string.invalid_api_key: StringResource
  get() = CommonMainString0.invalid_api_key

public val Res.string.invalid_terminal_id_error: StringResource
  get() = CommonMainString0.invalid_terminal_id_error

public val Res.string.ip_address: StringResource
  get() = CommonMainString0.ip_address

public val Res.string.ip_address_hint: StringResource
  get() = CommonMainString0.ip_address_hint

public val Res.string.later: StringResource
  get() = CommonMainString0.later

public val Res.string.level: StringResource
  get() = CommonMainString0.level

public val Res.string.loading: StringResource
  get() = CommonMainString0.loading

public val Res.string.logs: StringResource
  get() = CommonMainString0.logs

public val Res.string.manage_api_keys: StringResource
  get() = CommonMainString0.manage_api_keys

public val Res.string.manage_api_keys_subtitle: StringResource
  get() = CommonMainString0.manage_api_keys_subtitle

public val Res.string.message: StringResource
  get() = CommonMainString0.message

public val Res.string.minutes: StringResource
  get() = CommonMainString0.minutes

public val Res.string.navigate: StringResource
  get() = CommonMainString0.navigate

public val Res.string.network: StringResource
  get() = CommonMainString0.network

public val Res.string.no_devices_found_subtitle: StringResource
  get() = CommonMainString0.no_devices_found_subtitle

public val Res.string.no_devices_found_title: StringResource
  get() = CommonMainString0.no_devices_found_title

public val Res.string.no_devices_message: StringResource
  get() = CommonMainString0.no_devices_message

public val Res.string.no_devices_yet_title: StringResource
  get() = CommonMainString0.no_devices_yet_title

/**
 * Every read of Res.string.ok returns the one instance cached by the object, so two reads compare
 * equal by reference as well as by value.
 */
public val Res.string.ok: StringResource
  get() = CommonMainString0.ok

public val Res.string.proceed: StringResource
  get() = CommonMainString0.proceed

public val Res.string.qr_timeout: StringResource
  get() = CommonMainString0.qr_timeout

public val Res.string.quick_tips: StringResource
  get() = CommonMainString0.quick_tips

public val Res.string.quick_tips_restart: StringResource
  get() = CommonMainString0.quick_tips_restart

public val Res.string.quick_tips_test_mode: StringResource
  get() = CommonMainString0.quick_tips_test_mode

public val Res.string.refresh: StringResource
  get() = CommonMainString0.refresh

public val Res.string.release_notes: StringResource
  get() = CommonMainString0.release_notes

public val Res.string.restart: StringResource
  get() = CommonMainString0.restart

public val Res.string.restart_n: StringResource
  get() = CommonMainString0.restart_n

public val Res.string.retry: StringResource
  get() = CommonMainString0.retry

public val Res.string.save: StringResource
  get() = CommonMainString0.save

public val Res.string.save_changes: StringResource
  get() = CommonMainString0.save_changes

public val Res.string.search: StringResource
  get() = CommonMainString0.search

public val Res.string.search_logs: StringResource
  get() = CommonMainString0.search_logs

public val Res.string.search_placeholder: StringResource
  get() = CommonMainString0.search_placeholder

public val Res.string.security: StringResource
  get() = CommonMainString0.security

public val Res.string.server: StringResource
  get() = CommonMainString0.server

public val Res.string.service: StringResource
  get() = CommonMainString0.service

public val Res.string.service_running: StringResource
  get() = CommonMainString0.service_running

public val Res.string.service_stopped: StringResource
  get() = CommonMainString0.service_stopped

public val Res.string.settings: StringResource
  get() = CommonMainString0.settings

public val Res.string.signed_and_validated: StringResource
  get() = CommonMainString0.signed_and_validated

public val Res.string.sort_logs: StringResource
  get() = CommonMainString0.sort_logs

public val Res.string.status_connecting: StringResource
  get() = CommonMainString0.status_connecting

public val Res.string.status_disabled: StringResource
  get() = CommonMainString0.status_disabled

/**
 * No backing field: each read goes through CommonMainString0.status_idle, so nothing is stored at
 * top level. The first read, from here or from the map filler, decides when the instance is built.
 */
public val Res.string.status_idle: StringResource
  get() = CommonMainString0.status_idle
