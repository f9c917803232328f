/*
 * Edits a dotted address as four separate digit fields and reports the joined text through
 * onValueChange. Each segment's text and cursor live in a local snapshot list, which is refreshed
 * from the value parameter whenever the texts differ. Edits are filtered to digits, capped at
 * three per segment, and overflow spills into the following segments. Focus moves between segments
 * through a parallel list of FocusRequesters, driven both by text edits and by key-up events.
 */
package co.galnoren.terminal.app.widget

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * IP address input that splits into 4 numeric segments with "." separators.
 *
 * - Tab, Enter or right arrow (at the segment end) jumps to the next segment
 * - Backspace, Delete or left arrow at the segment start jumps to the previous one
 */
@Composable
fun IpAddressInput(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    leadingIcon: ImageVector,
    modifier: Modifier = Modifier,
    supportingText: (@Composable () -> Unit)? = null,
) {
    // Holds each segment's text and selection across recompositions, which the plain value string
    // cannot carry; the index matches the field position, from 0 to 3.
    val segments = remember {
        mutableStateListOf(
            TextFieldValue(),
            TextFieldValue(),
            TextFieldValue(),
            TextFieldValue()
        )
    }
    // One requester per segment, with the same indexing as segments, so the focus jumps below can
    // target a neighbour by index.
    val focusRequesters = remember { List(4) { FocusRequester() } }

    LaunchedEffect(value) {
        // Pads or trims to exactly four parts, for example "192.168" gives ["192", "168", "", ""],
        // "" gives four empty parts, and "1.2.3.4.5" keeps only the first four.
        val initialSegments = value.split(".").let { parts ->
            if (parts.size < 4) parts + List(4 - parts.size) { "" } else parts.take(4)
        }.map { TextFieldValue(it) }

        // Compares texts only, so when value merely echoes what this field just sent, the list is
        // left alone and cursors are kept. A real outside change replaces every segment, and
        // TextFieldValue(text) puts each cursor at the start.
        if (segments.map { it.text } != initialSegments.map { it.text }) {
            segments.clear()
            segments.addAll(initialSegments)
        }
    }

    // Stacks the label, the bordered input row and the optional supporting text, 8 dp apart.
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
        modifier = modifier
    ) {
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodyMedium,
        )

        // Draws the field as an 8 dp rounded surface with a faint 1 dp border around the icon and
        // the segments.
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    color = MaterialTheme.colorScheme.surfaceVariant,
                    shape = RoundedCornerShape(8.dp)
                )
                .border(
                    width = 1.dp,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.1f),
                    shape = RoundedCornerShape(8.dp)
                )
                .padding(horizontal = 16.dp, vertical = 14.dp)
        ) {
            // Decorative only, so contentDescription is null.
            Icon(
                imageVector = leadingIcon,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // Takes the width left after the icon and scrolls horizontally when the segments and
            // dots do not fit.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .weight(1f)
                    .horizontalScroll(rememberScrollState())
            ) {
                // Builds four fields with a dot after each of the first three.
                for (i in 0..3) {
                    val segmentModifier = if (i == 4) {
                        Modifier
                            .weight(1f)
                            .width(32.dp)
                    } else {
                        Modifier.width(32.dp)
                    }

                    // Each edit is rebuilt into a copy of all four segments, adjusted for overflow
                    // and focus, and then written back and joined with dots.
                    BasicTextField(
                        value = segments[i],
                        onValueChange = { tfv ->
                            val cursorIndex = tfv.selection.start
                            val rawText = tfv.text

                            // Allow only digits
                            if (rawText.any { !it.isDigit() }) {
                                // Any non-digit, such as a pasted "10.0", drops the whole edit, so
                                // the segment keeps its previous text and cursor.
                                return@BasicTextField
                            }

                            val newSegments = segments.toMutableList()

                            // Update current segment (digits only)
                            val digits = rawText.filter { it.isDigit() }
                            if (digits.length <= 3) {
                                // Up to three digits are stored as typed, with the selection
                                // collapsed to a caret at the reported cursor.
                                newSegments[i] = tfv.copy(
                                    text = digits,
                                    selection = TextRange(cursorIndex)
                                )
                            } else {
                                // With four or more digits only the first three stay here; the
                                // rest are handled by the spill step below.
                                newSegments[i] = tfv.copy(
                                    text = digits.substring(0, 3),
                                    selection = TextRange(cursorIndex)
                                )
                            }

                            // While the address is not full, distribute extra digits across subsequent segments
                            if (value.length < 15) {
                                // The spill runs only while the last committed value is shorter
                                // than 15 characters, the length of four three-digit parts plus
                                // three dots. Otherwise the extra digits are simply cut off.
                                if (digits.length > 3) {
                                    // Put first 3 digits into current segment, move rest to next segments
                                    var leftover = digits
                                    var nextIdx = i + 1
                                    // Cascades overflow forward. For example, with ["123", "456",
                                    // "7", ""] and a 9 typed at the end of segment 0, the digits
                                    // are "1239", segment 1 becomes "945", the leftover "9456"
                                    // still has four digits, so segment 2 becomes "67". Digits
                                    // beyond segment 3 are dropped.
                                    while (leftover.length > 3 && nextIdx <= 3) {
                                        val part = leftover.substring(3)
                                        // The spilled digits go in front of the next segment's
                                        // existing text, so inserted digits push later ones to the
                                        // right.
                                        leftover = part + newSegments[nextIdx].text
                                        newSegments[nextIdx] = newSegments[nextIdx].copy(
                                            text = leftover.substring(0, minOf(3, leftover.length))
                                        )
                                        nextIdx++
                                    }
                                }
                            }

                            if (digits.length > 3 && cursorIndex >= 4 && i < 3) {
                                // More than 3 digits typed - continue in next segment after its first digit
                                val nextIndex = i + 1
                                // Applies when the extra digit was typed at the end, giving a
                                // cursor of 4 or more. The caret goes right after the first
                                // spilled digit, for example after the 9 in "945".
                                newSegments[nextIndex] =
                                    newSegments[nextIndex].copy(selection = TextRange(1))
                                focusRequesters[nextIndex].requestFocus()
                            } else if (digits.length >= 3 && cursorIndex >= 3 && i < 3) {
                                // Segment full - jump to next
                                val nextIndex = i + 1
                                // Also catches a fourth digit typed before the last one, such as
                                // "12|3" becoming "1293" with the cursor at 3. This branch does
                                // not check for a text change, so a caret placed at the end of a
                                // full segment also moves focus on.
                                newSegments[nextIndex] =
                                    newSegments[nextIndex].copy(selection = TextRange(0))
                                focusRequesters[nextIndex].requestFocus()
                            } else if (cursorIndex == 0 && i > 0 && rawText != segments[i].text) {
                                // When cursor at start, move back to previous
                                // (after an edit only: a tap that just places the cursor stays).
                                val prevIndex = i - 1
                                // Only after a real text change with the caret at 0, such as
                                // deleting the first digit. The previous segment gets its caret at
                                // the end of its unchanged text.
                                newSegments[prevIndex] = newSegments[prevIndex].copy(
                                    selection = TextRange(segments[prevIndex].text.length)
                                )
                                focusRequesters[prevIndex].requestFocus()
                            }

                            // Commit update
                            newSegments.forEachIndexed { idx, seg ->
                                segments[idx] = seg
                            }
                            onValueChange(newSegments.joinToString(".") { seg -> seg.text })
                        },
                        modifier = segmentModifier
                            .focusRequester(focusRequesters[i])
                            .onKeyEvent { keyEvent ->
                                // Handle key events only when key up event occurs
                                if (keyEvent.type == KeyEventType.KeyUp) {
                                    // Navigation acts only on key up. Returning true consumes the
                                    // event, and false leaves it to the text field.
                                    when {
                                        // Handle right arrow, tab, enter key behavior when segment has content
                                        (keyEvent.key == Key.Tab || keyEvent.key == Key.Enter || keyEvent.key == Key.DirectionRight) &&
                                                segments[i].text.isNotEmpty() &&
                                                i < 3 -> {
                                            // Only move to next if not using right arrow to navigate within text
                                            if (keyEvent.key == Key.DirectionRight && segments[i].selection.start < segments[i].text.length) {
                                                // The right arrow only leaves the segment when the
                                                // cursor is at the end of its text.
                                                false // Let it handle normal navigation within text
                                            } else {
                                                // Focus next segment
                                                val nextIndex = i + 1
                                                // Places the caret at the end of the next segment's
                                                // existing text before focusing it, so typing there
                                                // appends.
                                                segments[nextIndex] =
                                                    segments[nextIndex].copy(
                                                        selection = TextRange(
                                                            segments[nextIndex].text.length
                                                        )
                                                    )
                                                focusRequesters[nextIndex].requestFocus()
                                                true
                                            }
                                        }

                                        // Handle backspace, delete, left arrow behavior
                                        (keyEvent.key == Key.Backspace || keyEvent.key == Key.Delete || keyEvent.key == Key.DirectionLeft) &&
                                                segments[i].selection.start == 0 &&
                                                i > 0 -> {
                                            // Fires when the caret is already at position 0 of a
                                            // segment after the first. Focus moves to the previous
                                            // segment with its caret at the end, so a further
                                            // Backspace edits its last digit.
                                            val prevIndex = i - 1
                                            segments[prevIndex] =
                                                segments[prevIndex].copy(
                                                    selection = TextRange(
                                                        segments[prevIndex].text.length
                                                    )
                                                )
                                            focusRequesters[prevIndex].requestFocus()
                                            true
                                        }

                                        else -> false
                                    }
                                } else {
                                    // Key-down events always pass through untouched, so normal
                                    // typing and caret movement happen before the key-up handler
                                    // reads the segment state.
                                    false
                                }
                            },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        textStyle = LocalTextStyle.current.copy(
                            color = MaterialTheme.colorScheme.onSurface,
                            textAlign = TextAlign.Start,
                        )
                    )
                    // Three dots in total, one between each pair of neighbouring segments.
                    if (i < 3) {
                        Text(
                            text = ".",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                // Absorbs the remaining width so the segments stay packed at the start of the row.
                Box(modifier = Modifier.weight(1f))
            }
        }

        // Optional supporting text below
        if (supportingText != null) {
            // The 16 dp start padding matches the input row's horizontal padding, so the
            // supporting text lines up with the field's content.
            Box(
                modifier = Modifier.padding(start = 16.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // Gives the caller's content a small, muted default style, which its own explicit
                // styling can still override.
                ProvideTextStyle(
                    value = MaterialTheme.typography.bodySmall.copy(
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                ) {
                    supportingText()
                }
            }
        }
    }
}
