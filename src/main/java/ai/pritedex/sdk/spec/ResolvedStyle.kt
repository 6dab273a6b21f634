/*
 * Turns a loosely typed style map into fixed, typed fields, and each property is read once when
 * the object is constructed. Each field runs its raw value through one of the private companion
 * parsers. Those parsers return null for wrong types, bad formats or values out of range, and the
 * field then applies its own default or cap. No state is shared beyond the map, and the only other
 * input is the node type, which picks the size cap for width and height.
 */
package ai.pritedex.sdk.spec

import kotlin.math.min

/**
 * A style object with every rule already parsed into typed, validated, range-
 * clamped values, so the render layer can just read well-formed data with no
 * re-parsing.
 *
 * Construction is deliberately forgiving: each field falls back to its default
 * / null rather than failing.
 */
class ResolvedStyle(style: Map<String, Any?>, nodeType: String) {

    /** --- Layout --- */
    val direction: String = enumValue(style["direction"], "row", "column") ?: "row"
    val gap: Float = spacing(style["gap"]) ?: 0f
    val align: String? = enumValue(style["align"], "start", "center", "end", "baseline")
    val justify: String? = enumValue(style["justify"], "start", "center", "end", "space-between")
    /**
     * intOf truncates numbers, so 1.7 also counts as 1 and turns grow on, while the string "1.0"
     * does not parse.
     */
    val grow: Boolean = intOf(style["grow"]) == 1
    /**
     * Only an explicit shrink of 0 sets this, so a missing key leaves shrinking allowed.
     */
    val noShrink: Boolean = intOf(style["shrink"]) == 0
    val spacerBefore: Boolean = style["spacerBefore"] == true
    val padding: Edges = edges(style, "padding")
    val margin: Edges = edges(style, "margin")
    val width: Dimension? = dimension(style["width"], nodeType)
    val height: Dimension? = dimension(style["height"], nodeType)
    /**
     * Size limits are applied only after parsing succeeds, so a bad value stays null rather than
     * becoming the cap.
     */
    val maxWidth: Float? = px(style["maxWidth"])?.let { min(it, SpecContract.MAX_CONTAINER_PX) }
    val minWidth: Float? = px(style["minWidth"])?.let { min(it, SpecContract.MAX_CONTAINER_PX) }

    /** --- Surface ---- */
    val background: TokenColor? = tokenColor(style["background"])
    val borderColor: TokenColor? = borderToken(style["border"])
    val borderRadius: Radius? = radius(style["borderRadius"])
    /**
     * Any other value, including a number, gives no elevation.
     */
    val elevation: Float = when (style["elevation"]) { "sm" -> 1f; "md" -> 3f; else -> 0f }
    val opacity: Float? = floatOf(style["opacity"])?.coerceIn(0f, 1f)

    /** --- Typography -- */
    val fontSize: Float = min(px(style["fontSize"]) ?: 14f, SpecContract.MAX_FONT_SIZE_PX)
    val fontWeight: Int? = intOf(style["fontWeight"])?.takeIf { it in setOf(400, 500, 600, 700, 800) }
    val lineHeight: Float? = floatOf(style["lineHeight"])?.takeIf { it in 1f..2f }
    /**
     * Only strings are read, and the suffix is optional, so both "0.05em" and "0.05" give 0.05.
     */
    val letterSpacingEm: Float? = (style["letterSpacing"] as? String)?.removeSuffix("em")?.toFloatOrNull()
    val color: TokenColor? = tokenColor(style["color"])
    val uppercase: Boolean = style["textTransform"] == "uppercase"
    val underline: Boolean = style["textDecoration"] == "underline"
    val textAlign: String? = enumValue(style["textAlign"], "left", "center", "right")
    /**
     * nowrap overrides maxLines. Otherwise a count outside 1..10 or a missing one means no line
     * limit (Int.MAX_VALUE).
     */
    val maxLines: Int = when {
        style["nowrap"] == true -> 1
        else -> (intOf(style["maxLines"])?.takeIf { it in 1..10 } ?: Int.MAX_VALUE)
    }
    val nowrap: Boolean = style["nowrap"] == true

    /** --- Image ----- */
    val fit: String? = enumValue(style["fit"], "contain", "cover")

    class TokenColor(val token: String, val alphaPercent: Int)
    class Edges(val top: Float, val right: Float, val bottom: Float, val left: Float) {
        val isZero: Boolean get() = top == 0f && right == 0f && bottom == 0f && left == 0f
    }
    sealed class Dimension {
        class Px(val value: Float) : Dimension()
        object Fill : Dimension()
    }
    sealed class Radius {
        class Px(val value: Float) : Radius()
        object Full : Radius()
        object Theme : Radius()
    }

    private companion object {
        val PX_RE = Regex("^\\d+(\\.\\d+)?px$")
        /**
         * Group 1 is the token name and group 3 is the optional alpha from 0 to 100, as in
         * "$primary/40".
         */
        val TOKEN_RE = Regex("^\\$(" + SpecContract.COLOR_TOKENS.joinToString("|") + ")(/(100|[1-9]?[0-9]))?$")

        /**
         * Bare numbers must be non-negative, and NaN fails that test too. Strings need the px
         * suffix, so "12" is rejected but "12px" is accepted.
         */
        fun px(value: Any?): Float? = when (value) {
            is Number -> value.toFloat().takeIf { it >= 0f }
            is String -> if (PX_RE.matches(value)) value.removeSuffix("px").toFloatOrNull() else null
            else -> null
        }

        fun spacing(value: Any?): Float? = px(value)?.let { min(it, SpecContract.MAX_SPACING_PX) }

        fun intOf(value: Any?): Int? = when (value) {
            is Number -> value.toInt()
            is String -> value.toIntOrNull()
            else -> null
        }

        fun floatOf(value: Any?): Float? = when (value) {
            is Boolean -> null
            is Number -> value.toFloat().takeIf { it.isFinite() }
            is String -> value.toFloatOrNull()?.takeIf { it.isFinite() }
            else -> null
        }

        fun enumValue(value: Any?, vararg allowed: String): String? =
            (value as? String)?.takeIf { it in allowed }

        fun tokenColor(value: Any?): TokenColor? {
            val s = value as? String ?: return null
            if (s == "transparent") return null
            val m = TOKEN_RE.find(s) ?: return null
            // When no alpha is given, group 3 is empty, so the colour gets full opacity (100).
            return TokenColor(m.groupValues[1], m.groupValues[3].toIntOrNull() ?: 100)
        }

        fun borderToken(value: Any?): TokenColor? {
            val s = value as? String ?: return null
            // Only the exact "1px solid <token>" form is read. The width and line style are
            // dropped, and the colour goes through the same token rules as background.
            val m = Regex("^1px solid (\\S+)$").find(s) ?: return null
            return tokenColor(m.groupValues[1])
        }

        fun radius(value: Any?): Radius? = when {
            value == "full" -> Radius.Full
            // The literal "$radius" selects the theme radius. Any other string must be a px
            // length.
            value == "\$radius" -> Radius.Theme
            else -> px(value)?.let { Radius.Px(it) }
        }

        fun dimension(value: Any?, nodeType: String): Dimension? {
            // "100%" is the only percentage accepted. For px values the cap depends on the node
            // type, with images using the image limit.
            if (value == "100%") return Dimension.Fill
            val px = px(value) ?: return null
            val clamp = if (nodeType == "image") min(px, SpecContract.MAX_IMAGE_PX) else min(px, SpecContract.MAX_CONTAINER_PX)
            return Dimension.Px(clamp)
        }

        /** `padding` / `margin` shorthand + per-side overrides, clamped to <=32px each side. */
        fun edges(style: Map<String, Any?>, prefix: String): Edges {
            var top = 0f; var right = 0f; var bottom = 0f; var left = 0f
            // The shorthand sets a base that the per-side keys below can then override.
            when (val shorthand = style[prefix]) {
                is Number -> spacing(shorthand)?.let { top = it; right = it; bottom = it; left = it }
                is String -> {
                    val parts = shorthand.split(" ").filter { it.isNotEmpty() }
                        .map { spacing(it) }
                    // One invalid part throws away the whole shorthand, so "8px auto" leaves every
                    // side at 0.
                    if (parts.isNotEmpty() && parts.none { it == null }) {
                        val p = parts.filterNotNull()
                        when (p.size) {
                            1 -> { top = p[0]; right = p[0]; bottom = p[0]; left = p[0] }
                            2 -> { top = p[0]; bottom = p[0]; right = p[1]; left = p[1] }
                            // The three-value form follows CSS order: top, then left and right,
                            // then bottom. Five or more parts match no case, so all sides stay at
                            // 0.
                            3 -> { top = p[0]; right = p[1]; left = p[1]; bottom = p[2] }
                            4 -> { top = p[0]; right = p[1]; bottom = p[2]; left = p[3] }
                        }
                    }
                }
            }
            // Example: padding "8px 16px" with paddingTop 4 gives top 4, right 16, bottom 8, left
            // 16.
            spacing(style["${prefix}Top"])?.let { top = it }
            spacing(style["${prefix}Right"])?.let { right = it }
            spacing(style["${prefix}Bottom"])?.let { bottom = it }
            spacing(style["${prefix}Left"])?.let { left = it }
            return Edges(top, right, bottom, left)
        }
    }
}
