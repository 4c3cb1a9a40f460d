package com.cyretix.pos.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/**
 * Palet warna POS.
 */
object C {
    // --- Base ---
    val Bg = Color(0xFFECECEC)
    val Surface = Color(0xFFFFFFFF)
    val Surface2 = Color(0xFFF3F3F3)
    val Line = Color(0xFFD0D0D0)

    // --- Neutral mono ramp ---
    val Dark = Color(0xFF212121)
    val Dark2 = Color(0xFF333333)
    val Ink = Color(0xFF1B1B1B)
    val Muted = Color(0xFF4F4F4F)
    val Faint = Color(0xFF5C5C5C)

    // --- Aksen ---
    val Brass = Color(0xFF8A4000)
    val Green = Color(0xFF1B5E20)
    val Amber = Color(0xFF7A4800)
    val Red = Color(0xFFA51C1C)
    val Blue = Color(0xFF0D47A1)
    val Indigo = Color(0xFF3F51B5)
    val Brick = Color(0xFFD32F2F)
    val BrickDeep = Color(0xFFB71C1C)
    val PayGreen = Color(0xFF2E7D32)
    val Teal = Color(0xFF00796B)

    // Warna chart/chip
    val LightGreen = Color(0xFF8BC34A)
    val Lime = Color(0xFFD4E157)
    val Yellow = Color(0xFFFFEB3B)
    val Orange = Color(0xFFFF9800)
    val DeepOrange = Color(0xFFFF7043)
    val Pink = Color(0xFFEC407A)
    val Purple = Color(0xFF8E24AA)
    val Sky = Color(0xFF29B6F6)
    val CatBlue = Color(0xFF1976D2)
    val Occupied = Color(0xFFFFA726)
    val Overdue = Color(0xFFD32F2F)
    val Fresh = Color(0xFF7CB342)

    // Pasangan gelap/terang untuk teks di atas warna latar.
    private val Black = Color(0xFF111111)
    private val White = Color(0xFFFFFFFF)

    // Rasio kontras (gaya WCAG) antara dua warna berdasarkan luminance.
    fun contrast(a: Color, b: Color): Double {
        val la = a.luminance().toDouble()
        val lb = b.luminance().toDouble()
        // The +0.05 keeps the denominator above zero for pure black, and the larger luminance goes
        // on top, so the ratio is always at least 1. Pure white against pure black gives 1.05 /
        // 0.05 = 21.
        return (kotlin.math.max(la, lb) + 0.05) / (kotlin.math.min(la, lb) + 0.05)
    }

    // Pilih gelap atau putih, mana yang lebih kontras terhadap bg.
    fun on(bg: Color): Color =
        if (contrast(Black, bg) >= contrast(White, bg)) Black else White

    // Teks sekunder auto gelap/terang — sama dengan on().
    fun onMuted(bg: Color): Color = on(bg)

    // Parse "#RRGGBB" / "#AARRGGBB"; format lain atau gagal parse → fallback.
    fun hex(s: String, fallback: Color = Surface): Color = runCatching {
        val h = s.trim().removePrefix("#")
        // Input that is not hex makes toLong throw, and runCatching then returns the fallback.
        val l = h.toLong(16)
        when (h.length) {
            // Six digits carry no alpha, so it is forced opaque. For example, "1B5E20" becomes
            // 0xFF1B5E20.
            6 -> Color(0xFF000000 or l)
            // Eight digits are used as ARGB unchanged, so the first pair is alpha.
            8 -> Color(l)
            else -> fallback
        }
    }.getOrDefault(fallback)
}
