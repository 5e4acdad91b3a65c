package com.garsanix.talrefen.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Palette de couleurs de l'application. */
object AppColors {
    /**
     * Colors are ARGB literals; the leading FF makes each one fully opaque.
     */
    val Accent = Color(0xFF6B40F2)     // violet principal
    val AccentDark = Color(0xFF9E80FF) // violet clair
    val Pink = Color(0xFFFF4D8C)       // rose
    val Cyan = Color(0xFF1AC7F2)       // cyan
    val Live = Color(0xFFFF3B4D)       // direct

    /** Dégradé hero (violet → violet → rose). */
    val Hero = Brush.linearGradient(
        listOf(Color(0xFF4D24D9), Color(0xFF8C33E6), Color(0xFFF24D99))
    )
}
