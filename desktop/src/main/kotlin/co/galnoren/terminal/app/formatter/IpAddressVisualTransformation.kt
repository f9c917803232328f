/*
 * Formats a text field's content for display as up to four three-digit groups: only the first 12
 * digits are kept, a dot follows each full group except the last, and the offset mapping moves the
 * cursor across those dots.
 */
package co.galnoren.terminal.app.formatter

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

class IpAddressVisualTransformation : VisualTransformation {

    override fun filter(text: AnnotatedString): TransformedText {
        val digitsOnly = text.text.filter { it.isDigit() }.take(12)

        val sb = StringBuilder()
        for (i in digitsOnly.indices) {
            sb.append(digitsOnly[i])
            if ((i + 1) % 3 == 0 && (i + 1) < 12) {
                sb.append('.')
            }
        }
        val formattedText = sb.toString()

        val newOffsetMapping = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int {
                return when {
                    // Each full group of three before the offset adds one dot; for 1921, offset 4
                    // maps to 5, the end of 192.1.
                    offset <= 2 -> offset
                    offset <= 5 -> offset + 1
                    offset <= 8 -> offset + 2
                    offset <= 11 -> offset + 3
                    else -> 15
                }.coerceAtMost(formattedText.length)
            }

            override fun transformedToOriginal(offset: Int): Int {
                return when {
                    // Reverses that shift, so transformed 4, just after the first dot, maps back
                    // to 3; the result is clamped to the digit count.
                    offset <= 3 -> offset
                    offset <= 7 -> offset - 1
                    offset <= 11 -> offset - 2
                    offset <= 15 -> offset - 3
                    else -> 12
                }.coerceAtMost(digitsOnly.length)
            }
        }

        return TransformedText(AnnotatedString(formattedText), newOffsetMapping)
    }
}
