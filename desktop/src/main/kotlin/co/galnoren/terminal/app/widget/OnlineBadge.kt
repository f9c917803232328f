/*
 * Shows a status pill with a small circular dot and an optional label, in emerald brand colours by
 * default. The dot's opacity is driven by an endless transition that fades it between full and 30%
 * while isPulsing is true.
 */
package co.galnoren.terminal.app.widget

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import co.galnoren.terminal.app.theme.BrandColors

/**
 * Service status pill: a dot and, when statusLabel is not null, its text. The dot pulses while
 * isPulsing is true (a running service).
 */
@Composable
fun OnlineBadge(
    statusLabel: String?,
    dotColor: Color = BrandColors.xEmerald,
    containerColor: Color = BrandColors.xEmeraldContainer,
    labelColor: Color = BrandColors.xEmeraldContent,
    isPulsing: Boolean = true,
) {
    // The transition is created on every composition, whatever isPulsing is; the flag only decides
    // below whether its value is used.
    val transition = rememberInfiniteTransition()
    // tween(800) with RepeatMode.Reverse moves alpha from 1 to 0.3 over 800 ms, then back to 1
    // over the next 800 ms, so one full pulse takes 1.6 s.
    val pulse = transition.animateFloat(
        initialValue = 1f,
        targetValue = 0.3f,
        animationSpec = infiniteRepeatable(tween(800), RepeatMode.Reverse),
    )
    // RoundedCornerShape(50) is a 50% corner radius, so the short ends are always full
    // semicircles, whatever the pill's width.
    Row(
        modifier = Modifier
            .background(containerColor, RoundedCornerShape(50))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // alpha is chained before background, so the fade dims the dot's fill; with isPulsing
        // false the dot stays fully opaque.
        Box(
            modifier = Modifier
                .size(8.dp)
                .alpha(if (isPulsing) pulse.value else 1f)
                .background(dotColor, CircleShape)
        )
        // With a null statusLabel the pill holds only the dot, and spacedBy adds no trailing gap.
        statusLabel?.let {
            Text(
                text = it,
                color = labelColor,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}
