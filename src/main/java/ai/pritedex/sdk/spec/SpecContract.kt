/*
 * Parses declarative renderer specs (trees of box, text, image and link nodes) from JSON and
 * inspects the parsed trees. parse builds RendererSpec and SpecNode objects and returns null on
 * malformed input. hasDisclosure looks for a legible literal disclosure label. producesContent and
 * hasLink ask whether the values from a field lookup would make the tree paint something. The URL
 * helpers filter hrefs and image sources by scheme and host. The three tree walks share the depth
 * and node caps and pass a one-element IntArray down the recursion as a mutable node counter.
 */
package ai.pritedex.sdk.spec

import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

object SpecContract {
    val NODE_TYPES = setOf("box", "text", "image", "link")
    val ALLOWED_SCHEMES = setOf("http", "https", "mailto")

    val COLOR_TOKENS = setOf(
        "background", "foreground",
        "card", "card-foreground", "primary", "primary-foreground",
        "muted", "muted-foreground", "accent", "accent-foreground", "border",
    )

    /**
     * These caps bound the disclosure, link and content walks. Going past either one makes that
     * branch report false rather than throw.
     */
    const val MAX_DEPTH = 32
    const val MAX_NODES = 400
    const val MAX_FONT_SIZE_PX = 20f
    const val MAX_SPACING_PX = 32f
    const val MAX_IMAGE_PX = 64f

    const val MAX_CONTAINER_PX = 10_000f

    /**
     * Disclosure texts are compared after isDisclosureText has normalised the text. Ad fields are
     * the only placeholder names that the content check resolves through the field lookup.
     */
    val DISCLOSURE_TEXTS = setOf("ad", "ads", "advertisement", "sponsored", "promoted", "paid")
    val AD_FIELDS = setOf("adText", "title", "cta", "brandName", "url", "favicon")
    private val NON_LETTERS = Regex("[^a-z]+")
    /**
     * Captures the token name from values such as "$primary/50" or "$border". Any other string
     * gives no token.
     */
    private val TOKEN_BASE_RE = Regex("""^\$([a-z-]+)(?:/\d+)?$""")
    private val WORD_CONTENT = Regex("[\\p{L}\\p{N}]")

    fun isAllowedImageSrc(src: String): Boolean {
        val host = try { URI(src).let { if (!it.scheme.equals("https", true)) return false; it.host } } catch (e: Exception) { return false } ?: return false
        val h = host.lowercase()
        return h == "pritedex.ai" || h.endsWith(".pritedex.ai")
    }

    fun parse(json: JSONObject?): RendererSpec? {
        if (json == null) return null
        return try {
            val root = json.optJSONObject("root") ?: return null
            // A missing or null version becomes 1. Any other value, including 2 or the string "1",
            // becomes -1 instead of failing the parse.
            val version = if (json.isNull("version") || !json.has("version")) {
                1
            } else {
                when (val v = json.opt("version")) {
                    is Number -> if (v.toDouble() == 1.0) 1 else -1
                    else -> -1
                }
            }
            // isNull is also true for absent keys, and an empty string is turned into null, so a
            // name is either non-empty or null.
            val name = if (json.isNull("name")) null else json.optString("name").takeIf { it.isNotEmpty() }
            val parsedRoot = parseNode(root)
            RendererSpec(version, name, parsedRoot)
        } catch (e: Exception) {
            null
        }
    }

    private fun parseNode(json: JSONObject): SpecNode {
        val style = mutableMapOf<String, Any>()
        val styleJson = json.optJSONObject("style")
        if (styleJson != null) {
            val keys = styleJson.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = styleJson.opt(key)
                // JSON null style values are dropped, so style readers only see real values.
                if (value != null && value != JSONObject.NULL) {
                    style[key] = value
                }
            }
        }
        val children = mutableListOf<SpecNode>()
        if (json.has("children") && !json.isNull("children")) {
            val arr = json.get("children") as? JSONArray
                ?: throw IllegalArgumentException("children must be an array")
            for (i in 0 until arr.length()) {
                val childObj = arr.get(i) as? JSONObject
                    ?: throw IllegalArgumentException("node is not an object")
                children.add(parseNode(childObj))
            }
        }
        // A missing type becomes "", which matches none of the node kinds the walks act on.
        return SpecNode(
            type = json.optString("type"),
            style = style,
            children = children,
            bind = parseNodeStr(json, "bind"),
            text = if (json.has("text") && !json.isNull("text")) json.optString("text") else null,
            src = parseNodeStr(json, "src"),
            href = parseNodeStr(json, "href"),
            showIf = parseNodeStr(json, "showIf"),
        )
    }

    /**
     * Absent and null keys both give null. Any other value, numbers included, comes back in string
     * form.
     */
    private fun parseNodeStr(json: JSONObject, key: String): String? =
        if (json.isNull(key)) null else json.optString(key)

    fun sanitizeImageUrl(raw: String?): String? {
        val u = sanitizeUrl(raw) ?: return null
        return if (u.startsWith("https://", ignoreCase = true)) u else null
    }

    fun sanitizeUrl(raw: String?): String? {
        val u = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // The scheme is the text before the first ':', lowercased. Without a colon it is "", which
        // never matches, so relative URLs are rejected. The returned URL is the trimmed input in
        // its original case.
        val scheme = u.substringBefore(':', "").lowercase()
        return if (scheme in ALLOWED_SCHEMES) u else null
    }

    fun explicitHref(node: SpecNode): String? =
        if (node.bind != null || node.href == null || !isAllowedImageSrc(node.href)) null else sanitizeUrl(node.href)

    private fun isDisclosureText(t: String): Boolean {
        val n = t.lowercase()
        // Runs of non a-z characters collapse to one space. "[Sponsored]" becomes "sponsored" and
        // matches. "Paid ad" becomes "paid ad" and does not match.
        val norm = NON_LETTERS.replace(n, " ").trim()
        return norm in DISCLOSURE_TEXTS
    }

    fun hasDisclosure(spec: RendererSpec): Boolean = hasDisclosureWalk(IntArray(1), spec.root, 0, 1.0f, null, false)

    private fun nodeOpacity(style: Map<String, Any>): Float = when (val raw = style["opacity"]) {
        is Number -> {
            val n = raw.toFloat(); if (n.isFinite()) n else 1.0f
        }
        is String -> raw.toFloatOrNull()?.takeIf { it.isFinite() } ?: 1.0f
        else -> 1.0f
    }

    private fun fontSizePx(style: Map<String, Any>): Float? = when (val raw = style["fontSize"]) {
        is Number -> raw.toFloat()
        is String -> raw.removeSuffix("px").toFloatOrNull()
        else -> null
    }

    private fun tokenBase(value: Any?): String? {
        val s = value as? String ?: return null
        val m = TOKEN_BASE_RE.find(s) ?: return null
        return m.groupValues[1]
    }

    // A disclosure only counts if it is visible enough: not faded out, not tiny,
    // and not drawn in the same colour token as its background.
    private fun isLegible(node: SpecNode, inheritedOpacity: Float, background: String?): Boolean {
        // Example: an inherited opacity of 0.8 times a node opacity of 0.5 gives 0.4, which is
        // below 0.5, so the label is not legible.
        if (inheritedOpacity * nodeOpacity(node.style) < 0.5f) return false
        fontSizePx(node.style)?.let { if (it < 9f) return false }
        val fg = tokenBase(node.style["color"])
        val bg = tokenBase(node.style["background"]) ?: background
        return fg == null || fg != bg
    }

    private fun hasDisclosureWalk(
        seen: IntArray,
        node: SpecNode,
        depth: Int,
        opacity: Float,
        background: String?,
        gated: Boolean,
    ): Boolean {
        // The seen counter is shared across every branch, so the 400-node cap covers the whole
        // tree, not each path.
        if (++seen[0] > MAX_NODES || depth > MAX_DEPTH) return false
        // A showIf on the node or on any ancestor gates the whole subtree, so a label under it
        // never counts.
        val nodeGated = gated || node.showIf != null
        val effectiveOpacity = opacity * nodeOpacity(node.style)
        val effectiveBackground = tokenBase(node.style["background"]) ?: background
        val text = node.text
        // Legibility is checked against the parent's opacity and background, because
        // isLegible applies this node's own opacity and background itself.
        if (!nodeGated && node.type == "text" && node.bind == null && text != null && isDisclosureText(text) && isLegible(node, opacity, background)) {
            return true
        }
        // Only box and link nodes are descended into. Any other node that did not match ends its
        // branch with false.
        if (node.type != "box" && node.type != "link") return false
        return node.children.any { child -> hasDisclosureWalk(seen, child, depth + 1, effectiveOpacity, effectiveBackground, nodeGated) }
    }

    private val TEMPLATE_RE = Regex("""\{(\w+)\}""")

    /**
     * The root starts at depth 0 with a fresh counter and the ad-content filter switched on.
     */
    fun producesContent(spec: RendererSpec, field: (String) -> String?): Boolean =
        subtreePaintsContent(spec.root, 0, field, IntArray(1), true)

    fun hasLink(spec: RendererSpec, field: (String) -> String?): Boolean {
        val seen = IntArray(1)
        return hasLinkWalk(seen, field, spec.root, 0)
    }

    private fun hasLinkWalk(seen: IntArray, field: (String) -> String?, node: SpecNode, depth: Int): Boolean {
        if (++seen[0] > MAX_NODES || depth > MAX_DEPTH) return false
        // A showIf hides the node and its subtree when its field resolves to null.
        val shown = node.showIf?.let { field(it) != null } ?: true
        if (!shown) return false
        if (node.type == "link") {
            // A link counts only if at least one child paints content. That check runs without the
            // ad-content filter.
            return node.children.any { child -> subtreePaintsContentInner(field, child, depth + 1, IntArray(1), false) }
        }
        if (node.type == "box") {
            return node.children.any { child -> hasLinkWalk(seen, field, child, depth + 1) }
        }
        return false
    }

    private fun subtreePaintsContent(root: SpecNode, startDepth: Int, field: (String) -> String?, counter: IntArray, adContentOnly: Boolean): Boolean {
        return subtreePaintsContentInner(field, root, startDepth, counter, adContentOnly)
    }

    private fun subtreePaintsContentInner(field: (String) -> String?, node: SpecNode, depth: Int, counter: IntArray, adContentOnly: Boolean): Boolean {
        if (++counter[0] > MAX_NODES || depth > MAX_DEPTH) return false
        val shown = node.showIf?.let { field(it) != null } ?: true
        if (!shown) return false
        if (node.type == "text") {
            val bind = node.bind
            if (bind != null) return field(bind) != null
            val t = node.text ?: return false
            // Set when at least one ad field placeholder resolved to a value.
            var boundTextResolvedForAd = false
            // Only ad-field placeholders are looked up; every other placeholder becomes "". With
            // title "Shoes", "{title} - Ad" resolves to "Shoes - Ad" and sets the flag.
            val resolved = TEMPLATE_RE.replace(t) { m ->
                val name = m.groupValues[1]
                val v = if (name in AD_FIELDS) field(name) else null
                if (v != null) boundTextResolvedForAd = true
                v ?: ""
            }
            if (!adContentOnly) return resolved.isNotEmpty()
            // With the filter on, the text needs a letter or digit. It also needs either a
            // resolved ad field or to not be a bare disclosure label. "Sponsored" alone fails, and
            // so does "{title}" with title "---".
            return resolved.isNotEmpty() && WORD_CONTENT.containsMatchIn(resolved) && (boundTextResolvedForAd || !isDisclosureText(resolved))
        }
        if (node.type == "image") {
            val bind = node.bind
            val raw = if (bind != null) field(bind) else node.src
            // A null or empty source, whether bound or literal, paints nothing.
            if (raw == null || raw.isEmpty()) return false
            // A literal src must be an https URL on pritedex.ai or a subdomain. A bound value
            // only has to pass sanitizeImageUrl.
            if (bind == null && !isAllowedImageSrc(raw)) return false
            return sanitizeImageUrl(raw) != null
        }
        // Box, link and any other node type count when any child paints content. With no children
        // they count as nothing.
        return node.children.any { child -> subtreePaintsContentInner(field, child, depth + 1, counter, adContentOnly) }
    }
}
