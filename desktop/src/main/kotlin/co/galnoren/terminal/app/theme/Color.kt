/*
 * Builds the light and dark Material 3 color schemes from the brand palette plus a few opaque ARGB
 * literals. Both schemes keep the same primary, secondary and tertiary accents, and they differ in
 * surfaces and tertiary containers.
 */
package co.galnoren.terminal.app.theme

import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

val LightColorScheme = lightColorScheme(
    // Primary
    primary              = BrandColors.xBlue,
    onPrimary            = Color.White,

    // Secondary
    secondary            = BrandColors.xIndigo,
    onSecondary          = Color.White,

    // Tertiary
    tertiary             = BrandColors.xEmerald,
    tertiaryContainer    = BrandColors.xEmeraldContainer,
    onTertiaryContainer  = BrandColors.xEmeraldContent,

    // Surfaces
    background           = Color(0xFFF8FAFF),
    onBackground         = Color(0xFF0F172A),
    surface              = Color.White,
    onSurface            = Color(0xFF0F172A),
    surfaceVariant       = BrandColors.xSlateLight,
    onSurfaceVariant     = Color(0xFF64748B),
)

/**
 * surfaceVariant is not passed here, so the dark scheme keeps darkColorScheme's default rather
 * than the light slate used above. Any other role left out here also falls back to the library
 * default.
 */
val DarkColorScheme = darkColorScheme(
    // Primary
    primary              = BrandColors.xBlue,
    onPrimary            = Color.White,

    // Secondary
    secondary            = BrandColors.xIndigo,
    onSecondary          = Color.White,

    // Tertiary
    tertiary             = BrandColors.xEmerald,
    tertiaryContainer    = Color(0xFF064E3B),
    onTertiaryContainer  = Color(0xFF6EE7B7),

    // Surfaces
    background           = Color(0xFF0F172A),
    onBackground         = Color(0xFFF8FAFF),
    surface              = Color(0xFF1E293B),
    onSurface            = Color(0xFFF8FAFF),
    onSurfaceVariant     = Color(0xFF94A3B8),
)
