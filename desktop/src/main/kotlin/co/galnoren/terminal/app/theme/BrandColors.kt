package co.galnoren.terminal.app.theme

import androidx.compose.ui.graphics.Color

/**
 * Values are 0xAARRGGBB; the leading FF keeps every color fully opaque.
 */
object BrandColors {
    // Primary
    val xBlue = Color(0xFF2D4BF3)
    val xIndigo = Color(0xFF4F46E5)
    val xPink = Color(0xFFEC4899)

    // Semantic
    val xEmerald = Color(0xFF10B981)           // success
    /**
     * Light scheme uses these as tertiaryContainer and onTertiaryContainer.
     */
    val xEmeraldContainer = Color(0xFFD1FAE5)  // success container
    val xEmeraldContent = Color(0xFF065F46)    // success content

    val xAmber = Color(0xFFF59E0B)             // warning
    val xAmberContainer = Color(0xFFFEF3C7)   // warning container

    val xIdle = Color(0xFF94A3B8)             // idle/neutral
    /**
     * Same value as xSlateLight but a separate field, so editing one leaves the other unchanged.
     */
    val xIdleContainer = Color(0xFFF1F5F9)    // idle container

    // Slate
    val xSlateLight = Color(0xFFF1F5F9)
}
