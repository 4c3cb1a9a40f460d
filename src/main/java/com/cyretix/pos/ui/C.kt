package com.cyretix.pos.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/**
 * Palet warna POS.
 */
object C {
    // --- Base ---
    val bg = Color(0xFFECECEC)
    val surface = Color(0xFFFFFFFF)
    val surface2 = Color(0xFFF3F3F3)
    val line = Color(0xFFD0D0D0)
    val border = line

    // --- Neutral mono ramp ---
    val dark = Color(0xFF212121)
    val dark2 = Color(0xFF333333)
    val ink = Color(0xFF1B1B1B)
    val fg = ink
    val muted = Color(0xFF4F4F4F)
    // Teks sekunder di atas latar gelap (C.ink).
    val muted2 = Color(0xFFB0B0B0)
    val faint = Color(0xFF5C5C5C)

    // --- Aksen ---
    val brass = Color(0xFF8A4000)
    val green = Color(0xFF1B5E20)
    val amber = Color(0xFF7A4800)
    val red = Color(0xFFA51C1C)
    val blue = Color(0xFF0D47A1)
    val indigo = Color(0xFF3F51B5)
    val brick = Color(0xFFD32F2F)
    val brickDeep = Color(0xFFB71C1C)
    val payGreen = Color(0xFF2E7D32)
    val teal = Color(0xFF00796B)

    // Warna chart/chip
    val lightGreen = Color(0xFF8BC34A)
    val lime = Color(0xFFD4E157)
    val yellow = Color(0xFFFFEB3B)
    val orange = Color(0xFFFF9800)
    val deepOrange = Color(0xFFFF7043)
    val pink = Color(0xFFEC407A)
    val purple = Color(0xFF8E24AA)
    val sky = Color(0xFF29B6F6)
    val catBlue = Color(0xFF1976D2)
    val occupied = Color(0xFFFFA726)
    val overdue = Color(0xFFD32F2F)
    val fresh = Color(0xFF7CB342)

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
    fun hex(s: String, fallback: Color = surface): Color = runCatching {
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
