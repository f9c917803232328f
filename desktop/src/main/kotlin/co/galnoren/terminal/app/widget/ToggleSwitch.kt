/*
 * Draws a labelled on/off switch inside a white, pill-shaped card with a thin light border, placed
 * inside a box whose content alignment the caller chooses. The switch is fully controlled: it
 * shows as checked only when enabled is true and never changes its own state. Each tap calls
 * onChanged with the negation of the current value, so the caller must store that value and pass
 * it back in for the switch to move.
 */
package co.galnoren.terminal.app.widget

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * enabled may be null, which renders as off; a tap while it is null reports true.
 */
@Composable
fun ToggleSwitch(
    label: String,
    enabled: Boolean?,
    modifier: Modifier = Modifier,
    alignment: Alignment = Alignment.CenterStart,
    onChanged: (enabled: Boolean) -> Unit,
) {
    Box(modifier = modifier, contentAlignment = alignment) {
        // A corner size of 100 percent is capped at half the smaller side, so both ends become
        // full semicircles.
        val switchShape = RoundedCornerShape(100)
        val color = CardDefaults.cardColors().copy(containerColor = Color.White)
        val stroke = BorderStroke(1.dp, Color(0xFFE2E8F0))
        Card(
            modifier = Modifier.padding(horizontal = 0.dp, vertical = 8.dp),
            shape = switchShape,
            colors = color,
            border = stroke
        ) {
            Row(
                modifier = Modifier
                    .padding(horizontal = 8.dp)
                    .height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Always reports the inverse of the current state, ignoring the value the switch passes
                val customOnChanged = remember(onChanged, enabled) {
                    { _: Boolean -> onChanged(!(enabled ?: false)) }
                }
                Switch(
                    checked = enabled == true,
                    modifier = Modifier.scale(0.8f),
                    thumbContent = {
                        if (enabled == true) {
                            Icon(
                                imageVector = Icons.Filled.Check,
                                contentDescription = null,
                                modifier = Modifier.size(SwitchDefaults.IconSize),
                            )
                        }
                    },
                    onCheckedChange = customOnChanged,
                )
                Spacer(modifier = Modifier.width(4.dp))
                Text(
                    text = label,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Bold
                )
                // This 8 dp spacer plus the row's 8 dp end padding leaves 16 dp of space after the
                // label.
                Spacer(modifier = Modifier.width(8.dp))
            }
        }
    }
}
