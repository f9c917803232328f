/*
 * Shows a full-window loading screen: a solid brand-blue background with a pulsing rounded tile
 * that holds the app icon at its centre. An infinite transition produces an alpha value, and only
 * the inner tile reads it, so the tile and icon fade in and out while the background stays solid.
 */
package co.galnoren.terminal.app.widget

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import co.galnoren.terminal.app.theme.BrandColors
import co.galnoren.terminal.gatewayapp.generated.resources.Res
import co.galnoren.terminal.gatewayapp.generated.resources.ic_galnoren
import co.galnoren.terminal.gatewayapp.generated.resources.loading
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

@Composable
fun LoadingScreen() {
    val infiniteTransition = rememberInfiniteTransition(label = "loading_transition")
    // Alpha moves linearly from 0.5 to 1 over 1000 ms, then reverses, so one full pulse takes 2000
    // ms and the tile never drops below half opacity.
    val alpha by infiniteTransition.animateFloat(
        initialValue = 0.5f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1000, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "loading_alpha"
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(BrandColors.xBlue),
        contentAlignment = Alignment.Center
    ) {
        // The clip comes before the background so the gradient is cut to the rounded corners.
        // Alpha sits on this tile, so the gradient and the icon inside it fade together.
        Box(
            modifier = Modifier
                .size(80.dp)
                .clip(RoundedCornerShape(24.dp))
                .alpha(alpha)
                .background(
                    Brush.verticalGradient(listOf(Color(0xFF1662EF), BrandColors.xBlue))
                ),
            contentAlignment = Alignment.Center
        ) {
            // The icon is white, 40 dp wide (half the tile) and centred. Its content description
            // comes from the loading string resource.
            Icon(
                painter = painterResource(Res.drawable.ic_galnoren),
                contentDescription = stringResource(Res.string.loading),
                modifier = Modifier.size(40.dp),
                tint = Color.White
            )
        }
    }
}
