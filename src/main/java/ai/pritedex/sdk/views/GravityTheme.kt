package ai.pritedex.sdk.views

import androidx.compose.ui.graphics.Color

/**
 * Optional colour overrides for the card views. A null field means no
 * override for that colour; the corner radius defaults to 10dp.
 */
data class GravityTheme(
    val background: Color? = null,
    val foreground: Color? = null,
    val card: Color? = null,
    val cardForeground: Color? = null,
    val primary: Color? = null,
    val primaryForeground: Color? = null,
    val muted: Color? = null,
    val mutedForeground: Color? = null,
    val accent: Color? = null,
    val accentForeground: Color? = null,
    val border: Color? = null,
    val radiusDp: Float = 10f,
)
