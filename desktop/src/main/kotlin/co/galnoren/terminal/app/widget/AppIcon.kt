/*
 * Shows a vector icon wrapped in a Material 3 tooltip box whose plain tooltip displays the icon's
 * content description.
 */
package co.galnoren.terminal.app.widget

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppIcon(
    icon: ImageVector,
    contentDescription: String,
    modifier: Modifier = Modifier
) {
    TooltipBox(
        positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
        tooltip = {
            PlainTooltip {
                // The tooltip reuses the accessibility description, so the two never differ.
                Text(contentDescription)
            }
        },
        state = rememberTooltipState()
    ) {
        // The caller's modifier applies to the icon itself, not to the surrounding tooltip box.
        Icon(icon,
            contentDescription,
            modifier
        )
    }
}
