/*
 * Draws an outlined icon button inside a tooltip box that shows the label as a plain tooltip. A
 * missing click handler turns the button into a disabled, display-only control. The icon is sized
 * relative to the button, and sizing, shape and colors can all be overridden.
 */
package co.galnoren.terminal.app.widget

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonColors
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The opt-in is needed because the tooltip box and its state come from experimental Material 3
 * API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppIconButton(
    icon: ImageVector,
    label: String,
    modifier: Modifier = Modifier,
    size: Dp = 32.dp,
    padding: Dp = 8.dp,
    shape: Shape = RoundedCornerShape(50),
    colors: IconButtonColors = IconButtonDefaults.iconButtonColors(),
    onClick: (() -> Unit)? = null
) {
    TooltipBox(
        positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
        tooltip = {
            PlainTooltip {
                // The label serves as both the tooltip text and the icon's content description.
                Text(label)
            }
        },
        state = rememberTooltipState()
    ) {
        // Passing no onClick disables the button and substitutes an empty handler. The outline
        // uses white at zero alpha, so no border is drawn.
        OutlinedIconButton(
            onClick = onClick ?: {},
            modifier = modifier.size(size),
            enabled = onClick != null,
            shape = shape,
            colors = colors,
            border = BorderStroke(1.dp, Color.White.copy(alpha = 0f))
        ) {
            // The Box centers the icon, which is smaller than the button.
            Box(contentAlignment = Alignment.Center) {
                Icon(
                    imageVector = icon,
                    contentDescription = label,
                    modifier = Modifier.size(size - padding)
                )
            }
        }
    }
}
