/*
 * Reformats typed text into dot-separated three-digit groups and records, for each displayed
 * character, the original index it came from. The typed dots split the text into parts, each part
 * keeps only its digits, and every part except the last is left-padded with zeros. The parts are
 * joined, cut to 12 digits and regrouped with dots. filter turns that per-character list into the
 * Compose offset mapping, where -1 marks padding zeros and inserted dots.
 */
package co.galnoren.terminal.app.formatter

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

class IpAddressVisualTransformationCopy : VisualTransformation {

    fun getFormattedTextAndOffsetMap(originalText: String): Pair<String, List<Int>> {
        val finalOffsetMap = mutableListOf<Int>()

        val textParts = originalText.split(".")
        val rawText = textParts.mapIndexed { index, part ->
            val purePart = mutableListOf<Char>()
            val partOffsetMap = mutableListOf<Int>()
            // Original index where this part starts is the length of the earlier parts plus their
            // dots, plus one for the dot before this part; for 192.16, the second part starts at
            // 4.
            val currentOffset = textParts.subList(0, index).joinToString(".").length +
                    if(index > 0) 1 else 0

            part.forEachIndexed { charIndex, char ->
                if (char.isDigit()) {
                    purePart.add(char)
                    partOffsetMap.add(currentOffset + charIndex)
                }
            }

            val formattedPart = StringBuilder(purePart.joinToString(""))
            // left-pad with 0s
            if (index < textParts.size - 1) {
                val additionalLength = 3 - formattedPart.length
                if (additionalLength > 0) {
                    repeat(additionalLength) {
                        // Padding zeros come from no original character.
                        partOffsetMap.add(0,-1)
                    }
                    formattedPart.insert(0, "0".repeat(additionalLength))
                }
            }
            finalOffsetMap.addAll(partOffsetMap)
            formattedPart.toString()
        }.joinToString("")

        val resultText = rawText.take(12)
        // Every raw character, padding included, added exactly one map entry, so taking 12 of each
        // keeps characters and offsets aligned.
        val resultOffsetMap = finalOffsetMap.take(12)

        val outText = StringBuilder()
        val formattedOffsetMap = mutableListOf<Int>()

        // For 1.23, the raw text 00123 with map [-1,-1,0,2,3] becomes 001.23 with map
        // [-1,-1,0,-1,2,3].
        resultText.forEachIndexed { index, char ->
            outText.append(char)
            formattedOffsetMap.add(resultOffsetMap[index])

            if ((index + 1) % 3 == 0 && (index + 1) < 12) {
                outText.append('.')
                formattedOffsetMap.add(-1)
            }
        }
        println("outText: $outText")
        return Pair(outText.substring(0, 15.coerceAtMost(outText.length)).toString(), formattedOffsetMap)
    }

    override fun filter(text: AnnotatedString): TransformedText {
        val (out, offsets) = getFormattedTextAndOffsetMap(text.text)
        val offsetTranslator = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int {
                // The cursor goes just before the char that came from this original index. An index
                // with no displayed char, such as a typed dot, sends it to the end.
                val newOffset = offsets.indexOf(offset)
                if (newOffset == -1) return out.length
                return newOffset
            }

            override fun transformedToOriginal(offset: Int): Int {
                var newOffset = offset
                // Skip inserted characters, which map to -1
                while (newOffset < offsets.size && offsets[newOffset] == -1) {
                    newOffset++
                }
                // In 001.23, transformed offset 3 at the dot skips to position 4 and returns
                // original 2, the index of the digit 2 in 1.23.
                if (newOffset < offsets.size) return offsets[newOffset]

                return text.text.length
            }
        }

        return TransformedText(AnnotatedString(out), offsetTranslator)
    }
}
