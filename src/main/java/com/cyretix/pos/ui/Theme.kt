/*
 * Builds the app's Material 3 look: a fixed light color scheme and a type scale whose styles all
 * share one font family, then applies both to a content tree through BataTheme. The scheme is a
 * top-level value created once, while the typography depends on the platform UI font, so BataTheme
 * builds it at composition time.
 */
package com.cyretix.pos.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.cyretix.pos.App

/**
 * The four lower surface-container roles reuse the plain surface color and only the highest uses
 * surfaceVariant, so components that pick container tones get the same background as surface.
 */
private val scheme = lightColorScheme(
    primary = C.indigo, onPrimary = Color.White,
    primaryContainer = Color(0xFFDDE1F5), onPrimaryContainer = C.ink,
    secondary = C.brick, onSecondary = Color.White,
    tertiary = C.green,
    background = C.bg, onBackground = C.ink,
    surface = C.surface, onSurface = C.ink,
    surfaceVariant = C.surface2, onSurfaceVariant = C.muted,
    outline = Color(0xFF8A8A8A), outlineVariant = C.line,
    error = C.red,
    surfaceContainerLowest = C.surface,
    surfaceContainerLow = C.surface,
    surfaceContainer = C.surface,
    surfaceContainerHigh = C.surface,
    surfaceContainerHighest = C.surface2,
)

/**
 * Every style uses the given family. Headline and display styles are bold, titles and large labels
 * semi-bold, and body styles keep the default weight.
 */
private fun typography(sans: FontFamily) = Typography(
    displaySmall = TextStyle(fontFamily = sans, fontWeight = FontWeight.Bold, fontSize = 32.sp),
    headlineMedium = TextStyle(fontFamily = sans, fontWeight = FontWeight.Bold, fontSize = 24.sp),
    headlineSmall = TextStyle(fontFamily = sans, fontWeight = FontWeight.Bold, fontSize = 20.sp),
    titleLarge = TextStyle(fontFamily = sans, fontWeight = FontWeight.SemiBold, fontSize = 18.sp),
    titleMedium = TextStyle(fontFamily = sans, fontWeight = FontWeight.SemiBold, fontSize = 16.sp),
    titleSmall = TextStyle(fontFamily = sans, fontWeight = FontWeight.SemiBold, fontSize = 14.sp),
    bodyLarge = TextStyle(fontFamily = sans, fontSize = 16.sp),
    bodyMedium = TextStyle(fontFamily = sans, fontSize = 14.sp),
    bodySmall = TextStyle(fontFamily = sans, fontSize = 12.5.sp),
    labelLarge = TextStyle(fontFamily = sans, fontWeight = FontWeight.SemiBold, fontSize = 14.sp),
    labelMedium = TextStyle(fontFamily = sans, fontWeight = FontWeight.Medium, fontSize = 12.5.sp),
    labelSmall = TextStyle(fontFamily = sans, fontWeight = FontWeight.Medium, fontSize = 11.5.sp),
)

@Composable
fun BataTheme(content: @Composable () -> Unit) {
    // Typography is built once from the platform UI font and kept across recompositions.
    val ambient = remember { typography(App.platform.uiFont) }
    // Descendants read these values through MaterialTheme, and the same light scheme is applied on
    // every call.
    MaterialTheme(colorScheme = scheme, typography = ambient, content = content)
}
