/*
 * Holds shared UI helpers and the platform hooks each target must implement. `ActiveIndicator`
 * draws a small status dot whose colour follows an `IndicatorState`, with null treated as unknown.
 * `boxWindowSize` classifies the space offered by an enclosing `BoxWithConstraints`, not the whole
 * window. That lets a pane choose its layout from its own size, while `windowSizeClass` gives the
 * window-wide class.
 */
package co.galnoren.terminal.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.windowsizeclass.ExperimentalMaterial3WindowSizeClassApi
import androidx.compose.material3.windowsizeclass.WindowSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import co.galnoren.terminal.app.storage.AppDataStoreInterface

/**
 * Draws two concentric filled circles of the same colour, each with a 2dp light border, so the dot
 * shows two rings.
 */
@Composable
fun ActiveIndicator(indicatorState: IndicatorState?) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(100))
            .border(2.dp, Color(0xFFE2E8F0), RoundedCornerShape(100))
            .size(16.dp)
            .shadow(1.dp)
            .background(
                when (indicatorState) {
                    // The `when` covers every enum value plus null, so adding an `IndicatorState`
                    // value means updating both colour mappings in this function.
                    IndicatorState.IDLE -> Color(0xFFF1C40F)
                    IndicatorState.ACTIVE -> Color(0xFF007C5C)
                    IndicatorState.UNREACHABLE -> Color(0xFFDC2626)
                    null -> Color(0xFFA1A1AA)
                }
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The inner circle is centred at 12dp inside the 16dp outer one, leaving a 2dp margin on
        // each side. That margin equals the outer border width, so the outer border fills the gap.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(100))
                .border(2.dp, Color(0xFFE2E8F0), RoundedCornerShape(100))
                .size(12.dp)
                .shadow(1.dp)
                .background(
                    when (indicatorState) {
                        IndicatorState.IDLE -> Color(0xFFF1C40F)
                        IndicatorState.ACTIVE -> Color(0xFF007C5C)
                        IndicatorState.UNREACHABLE -> Color(0xFFDC2626)
                        null -> Color(0xFFA1A1AA)
                    }
                ),
        )
    }
}

@Composable
expect fun initializeDataStore(): AppDataStoreInterface

@Composable
expect fun BluetoothButton(tid: String?)

/**
 * The returned function takes the text to copy and an optional confirmation message.
 */
@Composable
expect fun useCopyToClipboard(): (String, String?) -> Unit

@OptIn(ExperimentalMaterial3WindowSizeClassApi::class)
@Composable
fun BoxWithConstraintsScope.boxWindowSize(): WindowSizeClass {
    val density = LocalDensity.current
    // `maxWidth` and `maxHeight` are the enclosing box's constraints, so a 700dp-wide pane gets
    // the Medium width class even inside a wider window.
    val size = DpSize(maxWidth, maxHeight)
    return WindowSizeClass.calculateFromSize(size)
}

/**
 * On desktop this is computed from the whole window.
 */
@Composable
expect fun windowSizeClass(): WindowSizeClass
