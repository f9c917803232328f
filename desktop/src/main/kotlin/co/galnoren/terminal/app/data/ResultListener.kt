/*
 * Callback taking a JSON response and error data, either possibly null.
 */
package co.galnoren.terminal.app.data

import co.galnoren.terminal.core.data.ErrorData
import kotlinx.serialization.json.JsonElement

interface ResultListener {
  operator fun invoke(response: JsonElement?, error: ErrorData?)
}
