package co.galnoren.terminal.ntt.utils.xml

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The NTT EDC speaks flat XML: one root element whose children are the request or reply keys,
 * e.g. `<request><transaction_type>SALE</transaction_type><amount>12.50</amount></request>`.
 */
private const val REQUEST_ROOT = "request"

/**
 * Writes each key of [json] as one child element of the request root, in the object's order.
 * A JSON null is written as an empty element (`<key/>`). No whitespace is written between
 * elements, and spaces inside values are kept.
 */
fun convertJsonObjectToXmlManually(json: JsonObject): String =
    "<$REQUEST_ROOT>" + json.toXmlElements() + "</$REQUEST_ROOT>"

private fun JsonObject.toXmlElements(): String = entries.joinToString("") { (key, value) ->
    when (value) {
        is JsonNull -> "<$key/>"
        is JsonPrimitive -> "<$key>${value.content.escapeXml()}</$key>"
        else -> "<$key>${value.toString().escapeXml()}</$key>"
    }
}

private val leafElement = Regex("""<([A-Za-z_][\w.\-]*)\s*>([^<]*)</\1\s*>""")
private val emptyElement = Regex("""<([A-Za-z_][\w.\-]*)\s*/>""")

/**
 * Reads every leaf element of a flat XML reply (`<key>value</key>`) into a map of JSON
 * primitives; the root element, if any, is passed over. Keys listed in [numericFields] are
 * read as numbers, and a value that does not parse as one becomes JSON null, as does an empty
 * element (`<key/>`).
 */
fun convertSimpleXmlToSimpleJsonManually(
    xml: String,
    numericFields: Map<String, Any>,
): Map<String, JsonElement> {
    val result = linkedMapOf<String, JsonElement>()
    emptyElement.findAll(xml).forEach { result[it.groupValues[1]] = JsonNull }
    leafElement.findAll(xml).forEach { match ->
        val key = match.groupValues[1]
        val text = match.groupValues[2].unescapeXml()
        result[key] = if (numericFields.containsKey(key)) {
            text.trim().toDoubleOrNull()?.let { JsonPrimitive(it) } ?: JsonNull
        } else {
            JsonPrimitive(text)
        }
    }
    return result
}

private fun String.escapeXml(): String =
    replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

private fun String.unescapeXml(): String =
    replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
        .replace("&amp;", "&")
