/*
 * Turns raw text from the BRI terminal into a Result of JsonElement, and adds helpers that print
 * results as pretty JSON and test them for success. Known plain-text replies are matched by
 * substring before any JSON parsing. Any other text is parsed once as a generic JsonElement and
 * then decoded into BriTerminalResult, whose toError mapping picks Error or Success; the parsed
 * element is kept in both.
 */
package co.galnoren.terminal.bri.data

import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.Status
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.util.prettyJson
import co.galnoren.terminal.core.util.xenJson
import co.galnoren.terminal.core.util.XLogger

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonElement

internal fun String.parseBriResponse(): Result<JsonElement> {
    return try {
        when {
            // These substring checks run in this order and before JSON parsing, so text holding
            // several markers maps to the first match, and a JSON body containing one of them
            // never reaches the decoder.
            this.contains("Unauthorized") -> {
                ErrorCode.INVALID_CREDENTIAL.toResult(this)
            }
            this.contains("Data tidak sesuai") -> {
                ErrorCode.INVALID_REQUEST.toResult(this)
            }
            this.contains("EDC Sedang sibuk") -> {
                ErrorCode.TERMINAL_BUSY.toResult(this)
            }
            else -> {
                val data = xenJson.decodeFromString(JsonElement.serializer(), this)
                // Decoding from the already parsed element avoids reading the text twice, and a
                // null from toError means the response counts as success.
                val error = xenJson.decodeFromJsonElement(BriTerminalResult.serializer(), data).toError()
                error?.let {
                    Result.Error(data, it)
                } ?: Result.Success(data)
            }
        }
    } catch (e: Exception) {
        // A failure in either decode step, such as malformed JSON or a body that does not fit
        // BriTerminalResult, is logged and returned as INVALID_REQUEST with the exception message.
        XLogger.error(e)
        ErrorCode.INVALID_REQUEST.toResult("Failed to parse the response - ${e.message}")
    }
}

internal fun BriTerminalResult.toRaw() = prettyJson.encodeToString(this)

internal fun TerminalResult.toRaw() = prettyJson.encodeToString(this)

/**
 * Success means membership in BriStatus.successStatusList, not one single status value.
 */
internal val BriTerminalResult.isSuccess get() = status in BriStatus.successStatusList

internal val TerminalResult.isSuccess get() = status == Status.SUCCESS
