package co.galnoren.terminal.core.util

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive

/** JSON used for payloads and stored rows: lenient, unknown keys ignored, alternative names on. */
val xenJson: Json = Json {
    isLenient = true
    ignoreUnknownKeys = true
    encodeDefaults = true
    explicitNulls = false
    useAlternativeNames = true
}

/** Same as [xenJson], indented for logs and exports. */
val prettyJson: Json = Json(xenJson) {
    prettyPrint = true
}

/** Pairs this value with [key], ready for a payload map. */
fun String.toJsonPrimitive(key: String): Pair<String, JsonPrimitive> = key to JsonPrimitive(this)
