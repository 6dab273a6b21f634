/*
 * Checks a RendererSpec tree and collects every problem as a "path: message" string instead of
 * stopping at the first one. validate checks the version, then walks the tree recursively,
 * counting nodes and depth and checking node types, link nesting, bound field names, URLs and
 * image sources. It checks each style entry against the STYLE_RULES table. Each rule takes a value
 * and the node type and returns null when the value passes or a message when it fails. Each
 * failure is marked structural or style-only, and the result's second flag is true only when both
 * kinds pass.
 */
package ai.pritedex.sdk.spec

import kotlin.math.floor

private typealias RuleFn = (Any, String) -> String?

object SpecValidator {
    // Takes no sign, so negative px strings never match; "12.5px" passes, "-3px" and "12 px" do
    // not.
    private val PX_RE = Regex("""^\d+(\.\d+)?px$""")
    // Takes one to four px values separated by single spaces, as in "4px 8px".
    internal val PX_LIST_RE = Regex("""^\d+(\.\d+)?px( \d+(\.\d+)?px){0,3}$""")
    internal val EM_RE = Regex("""^-?\d+(\.\d+)?em$""")
    // Takes "$" plus a COLOR_TOKENS name, with an optional "/N" where N is 0 to 100 without
    // leading zeros: "/50" and "/100" match, "/07" and "/101" do not.
    private val TOKEN_RE = Regex("""^\$(${SpecContract.COLOR_TOKENS.joinToString("|")})(\/(100|[1-9]?[0-9]))?$""")

    // Returns the value as a float, or null when it is not a usable px amount: 12 gives 12f,
    // "12.5px" gives 12.5f, -3 gives null.
    internal fun pxNumber(value: Any): Float? = when (value) {
        is Number -> value.toFloat().takeIf { it >= 0f }
        is String -> if (PX_RE.matches(value)) value.removeSuffix("px").toFloatOrNull() else null
        else -> null
    }

    // Strings are parsed too, so "0.5" counts; a result of NaN or infinity is dropped by isFinite.
    internal fun numeric(value: Any): Float? {
        // Booleans never count as numbers.
        if (value is Boolean) return null
        return when (value) {
            is Number -> value.toFloat().takeIf { it.isFinite() }
            is String -> value.toFloatOrNull()?.takeIf { it.isFinite() }
            else -> null
        }
    }

    internal fun ruleColor(value: Any): String? {
        if (value !is String) {
            return "color must be a string"
        }
        return if (value == "transparent" || TOKEN_RE.matches(value)) null
        else "color must be \"transparent\" or a \$token, got \"$value\""
    }

    // Builds a rule for one px value with an upper bound; the value must first pass pxNumber, then
    // must not exceed cap.
    private fun rulePx(cap: Float): RuleFn = { value, _ ->
        val px = pxNumber(value)
        when {
            px == null -> "must be a px value, got \"$value\""
            px > cap -> "exceeds ${cap.toInt()}px cap (${px}px)"
            else -> null
        }
    }

    // A bare number is compared to cap on its own; a string must match PX_LIST_RE, and each of its
    // parts is then compared to cap.
    private fun rulePxList(cap: Float): RuleFn = { value, _ ->
        when {
            value is Number ->
                if (value.toFloat() < 0f) "must be non-negative, got \"$value\""
                else if (value.toFloat() > cap) "exceeds ${cap.toInt()}px cap (${value}px)"
                else null
            value is String && PX_LIST_RE.matches(value) ->
                if (value.split(" ").any { (it.removeSuffix("px").toFloatOrNull() ?: 0f) > cap })
                    "exceeds ${cap.toInt()}px cap (\"$value\")"
                else null
            else -> "must be 1-4 px values, got \"$value\""
        }
    }

    // A string such as "400" never matches the Int 400, because only Number values are made
    // canonical.
    private fun ruleEnum(vararg allowed: Any): RuleFn = { value, _ ->
        // Whole numbers compare as Int so 400.0 matches 400.
        val canon = if (value is Number && value.toDouble() == floor(value.toDouble())) value.toInt() else value
        val hit = allowed.any { it == canon }
        if (hit) null else "must be one of ${allowed.joinToString("|")}, got \"$value\""
    }

    // "100%" is accepted for any node type; a px value is bounded by MAX_IMAGE_PX only on image
    // nodes and has no upper bound on other nodes.
    private val ruleDimension: RuleFn = { value, nodeType ->
        val px = pxNumber(value)
        when {
            value == "100%" -> null
            px == null -> "must be px or \"100%\", got \"$value\""
            nodeType == "image" && px > SpecContract.MAX_IMAGE_PX ->
                "image dimension exceeds 64px cap (${px}px)"
            else -> null
        }
    }

    private val ruleRadius: RuleFn = { value, _ ->
        if (value == "full" || value == "\$radius" || pxNumber(value) != null) null
        else "must be px, \"full\", or \"\$radius\", got \"$value\""
    }

    // The captured part begins with "$" and goes back through ruleColor, so "1px solid $name/50"
    // can pass but "1px solid transparent" cannot.
    private val ruleBorder: RuleFn = { value, _ ->
        val s = value as? String
        val m = s?.let { Regex("""^1px solid (\$\S+)$""").find(it) }
        if (m != null && ruleColor(m.groupValues[1]) == null) null
        else "must be \"1px solid \$token\", got \"$value\""
    }

    // Numbers go through numeric, but strings must be plain digits with an optional fraction, so
    // "1.5" passes and "1e0" or "+1.5" fail; the bounds 1 and 2 are inclusive.
    private val ruleLineHeight: RuleFn = { value, _ ->
        val n = numeric(value)
        val stringNonNumeric = value is String &&
            !Regex("""^\d+(\.\d+)?$""").matches(value)
        if (stringNonNumeric || n == null || n < 1 || n > 2)
            "must be a unitless multiplier in [1, 2], got \"$value\"" else null
    }

    private val ruleOpacity: RuleFn = { value, _ ->
        val n = numeric(value)
        if (n == null || n < 0 || n > 1) "must be in [0, 1], got \"$value\"" else null
    }

    // Accepts 3, 3.0 and "03"; 3.5 fails the floor check, and "3.0" fails the digits-only pattern.
    private val ruleMaxLines: RuleFn = { value, _ ->
        val n: Double? = when (value) {
            is Boolean -> null
            is Number -> value.toDouble()
            is String -> if (Regex("""^\d+$""").matches(value)) value.toIntOrNull()?.toDouble() else null
            else -> null
        }
        if (n == null || n != floor(n) || n < 1 || n > 10)
            "must be an integer in [1, 10], got \"$value\"" else null
    }

    private val ruleLetterSpacing: RuleFn = { value, _ ->
        if (!(value is String && EM_RE.matches(value)))
            "must be an em value, got \"$value\"" else null
    }

    private val ruleBool: RuleFn = { value, _ ->
        if (value !is Boolean) "must be a boolean, got \"$value\"" else null
    }

    // Matches a scheme prefix at the start: a letter, then letters, digits, "+", "." or "-", then
    // a colon.
    private val SCHEME_RE = Regex("""^[a-zA-Z][a-zA-Z0-9+.\-]*:""")

    // Maps each allowed style property to its rule; validate reports any key missing from this map
    // as a style error.
    private val STYLE_RULES: Map<String, RuleFn> = mapOf(
        "direction" to ruleEnum("row", "column"),
        "gap" to rulePx(SpecContract.MAX_SPACING_PX),
        "align" to ruleEnum("start", "center", "end", "baseline"),
        "justify" to ruleEnum("start", "center", "end", "space-between"),
        "grow" to ruleEnum(0, 1),
        "shrink" to ruleEnum(0, 1),
        "spacerBefore" to ruleBool,
        "padding" to rulePxList(SpecContract.MAX_SPACING_PX),
        "paddingTop" to rulePx(SpecContract.MAX_SPACING_PX),
        "paddingRight" to rulePx(SpecContract.MAX_SPACING_PX),
        "paddingBottom" to rulePx(SpecContract.MAX_SPACING_PX),
        "paddingLeft" to rulePx(SpecContract.MAX_SPACING_PX),
        "margin" to rulePxList(SpecContract.MAX_SPACING_PX),
        "marginTop" to rulePx(SpecContract.MAX_SPACING_PX),
        "marginRight" to rulePx(SpecContract.MAX_SPACING_PX),
        "marginBottom" to rulePx(SpecContract.MAX_SPACING_PX),
        "marginLeft" to rulePx(SpecContract.MAX_SPACING_PX),
        "width" to ruleDimension,
        "height" to ruleDimension,
        "maxWidth" to rulePx(Float.MAX_VALUE),
        "minWidth" to { value: Any, _: String ->
            if (value != 0 && value != "0" && pxNumber(value) == null) "must be 0 or px, got \"$value\"" else null
        },
        "background" to { value: Any, _: String -> ruleColor(value) },
        "border" to ruleBorder,
        "borderRadius" to ruleRadius,
        "elevation" to ruleEnum("none", "sm", "md"),
        "opacity" to ruleOpacity,
        "fontSize" to rulePx(SpecContract.MAX_FONT_SIZE_PX),
        "fontWeight" to ruleEnum(400, 500, 600, 700, 800),
        "lineHeight" to ruleLineHeight,
        "letterSpacing" to ruleLetterSpacing,
        "color" to { value: Any, _: String -> ruleColor(value) },
        "textTransform" to ruleEnum("none", "uppercase"),
        "textDecoration" to ruleEnum("none", "underline"),
        "textAlign" to ruleEnum("left", "center", "right"),
        "maxLines" to ruleMaxLines,
        "nowrap" to ruleBool,
        "fit" to ruleEnum("contain", "cover"),
    )

    // Returns null when the value begins with an allowed scheme, otherwise a message; a value with
    // no scheme is treated as relative and rejected.
    private fun urlViolation(value: String): String? {
        // Strip control characters and spaces before looking for a scheme.
        val cleaned = value.trim { it <= ' ' }.replace(Regex("[\t\n\r]"), "")
        val m = SCHEME_RE.find(cleaned)
        if (m != null) {
            // The trailing colon is dropped and case is folded, so "HTTPS:" is compared as
            // "https".
            val scheme = m.value.dropLast(1).lowercase()
            return if (scheme in SpecContract.ALLOWED_SCHEMES) null
            else "protocol \"$scheme:\" is not allowed (${SpecContract.ALLOWED_SCHEMES.joinToString("/")} only)"
        }
        return "must be an absolute URL (relative values resolve against the host page)"
    }

    fun validate(spec: RendererSpec?): SpecValidationResult {
        if (spec == null) return SpecValidationResult(false, false, listOf("spec.root missing"))
        val errors = mutableListOf<String>()
        var structureValid = true
        var styleValid = true
        var nodeCount = 0

        // Adds the message under its path and clears only the flag for its kind of failure.
        fun fail(path: String, msg: String, structural: Boolean) {
            errors.add("$path: $msg")
            if (structural) structureValid = false else styleValid = false
        }

        fun walk(node: SpecNode, depth: Int, path: String, insideLink: Boolean) {
            // The count rises before the check, so the first node over the limit is reported. Each
            // later node reached from a higher level is also counted and reported, but none of
            // their subtrees is walked.
            nodeCount++
            if (nodeCount > SpecContract.MAX_NODES) {
                fail(path, "node count exceeds 400", true)
                return
            }
            if (depth > SpecContract.MAX_DEPTH) {
                fail(path, "depth exceeds 32", true)
                return
            }

            // An unknown type is recorded, but the walk goes on to check this node's fields, style
            // and children.
            if (node.type !in SpecContract.NODE_TYPES)
                fail(path, "unknown node type \"${node.type}\"", true)
            if (node.type == "link" && insideLink)
                fail(path, "link nodes must not nest inside another link", true)

            for ((f, v) in listOf("bind" to node.bind, "showIf" to node.showIf)) {
                if (v != null && v !in SpecContract.AD_FIELDS)
                    fail(path, "$f \"$v\" is not an ad field (${SpecContract.AD_FIELDS.joinToString("|")})", true)
            }
            // Applies the scheme check to both href and src on every node type.
            for ((f, v) in listOf("href" to node.href, "src" to node.src)) {
                if (v != null) urlViolation(v)?.let { fail(path, "$f $it", true) }
            }
            // Only unbound images with a non-empty src get this host check. It counts as a style
            // failure, unlike the scheme check above.
            if (node.type == "image" && node.bind == null) {
                val s = node.src
                if (!s.isNullOrEmpty() && !SpecContract.isAllowedImageSrc(s))
                    fail(path, "src must be an https URL on a *.pritedex.ai host", false)
            }

            for ((prop, value) in node.style) {
                val rule = STYLE_RULES[prop]
                if (rule == null) {
                    fail(path, "style property \"$prop\" is outside PSP-1", false)
                    continue
                }
                // The rule receives node.type, which only ruleDimension uses.
                rule(value, node.type)?.let { fail(path, "style.$prop $it", false) }
            }

            // Child paths grow like "root.children[0].children[2]". Once a link is seen,
            // insideLink stays true for its whole subtree, so a link nested at any depth below it
            // is reported.
            node.children.forEachIndexed { i, child ->
                walk(child, depth + 1, "$path.children[$i]", insideLink || node.type == "link")
            }
        }

        // A wrong version is recorded, but the tree is still walked so that all its errors are
        // reported too.
        if (spec.version != 1)
            fail("spec", "unsupported version ${spec.version}", true)
        walk(spec.root, 0, "root", false)
        // The first flag reflects structural errors only; the second is true only when there are
        // no errors of either kind.
        return SpecValidationResult(structureValid, structureValid && styleValid, errors)
    }
}
