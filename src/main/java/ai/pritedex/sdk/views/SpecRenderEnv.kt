package ai.pritedex.sdk.views

import ai.pritedex.sdk.Gravity
import ai.pritedex.sdk.models.AdResponse
import ai.pritedex.sdk.spec.ResolvedStyle
import ai.pritedex.sdk.spec.SpecContract
import ai.pritedex.sdk.spec.SpecNode
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * State threaded through the spec composition: the ad being
 * rendered, the click sink ([gravity] + that ad), the resolved [theme], and
 * the host's optional [imageContent] loader. When [imageContent] is null
 * [SpecImage] loads the image itself.
 */
internal class SpecRenderEnv(
    val ad: AdResponse,
    val gravity: Gravity,
    val theme: GravityTheme,
    val imageContent: (@Composable (src: String, modifier: Modifier) -> Unit)?,
) {
    /**
     * The live value for an ad-field id, or null when empty — null is the
     * "no slot" case that makes a `showIf` node vanish.
     * `brandName`/`title`/`adText`/`cta`/`url`/`favicon` map 1:1 onto the
     * [ai.pritedex.sdk.models.AdResponse].
     */
    fun fieldValue(field: String?): String? {
        // A node without a field id never counts as having a live value.
        if (field == null) return null
        val value =
            when (field) {
                "brandName" -> ad.brandName
                "title" -> ad.title
                "adText" -> ad.adText
                "cta" -> ad.cta
                "url" -> ad.url
                "favicon" -> ad.favicon
                else -> null
            }
        // An empty string counts as absent, so a showIf on an empty field hides its node just like
        // a missing one.
        return value.takeUnless { it.isNullOrEmpty() }
    }

    /**
     * Resolve a `text` node: a live `bind` wins, else the template's
     * `{slot}` placeholders expand against live ad fields (unknown/empty
     * → ""), else the literal string.
     */
    fun resolveText(node: SpecNode): String {
        // A bind never falls back to the literal text; an empty bound field yields "", and
        // RenderNode then drops the node.
        node.bind?.let { return fieldValue(it).orEmpty() }
        val template = node.text ?: return ""
        // Each {name} is replaced on its own, e.g. "{title} – {cta}" with title "Sale" and an
        // empty cta gives "Sale – ".
        return Regex("\\{(\\w+)\\}").replace(template) { m ->
            val field = m.groupValues[1]
            // Names outside AD_FIELDS expand to "" rather than being left as literal braces.
            if (field in SpecContract.AD_FIELDS) fieldValue(field).orEmpty() else ""
        }
    }

    @Suppress("CyclomaticComplexMethod")
    @Composable
    fun RenderNode(
        node: SpecNode,
        depth: Int,
        scopeWeight: ((Modifier) -> Modifier)?,
        flexText: ((Modifier) -> Modifier)? = null,
        suppressSpacer: Boolean = false,
        childAlign: ((Modifier) -> Modifier)? = null,
        flexContainer: ((Modifier) -> Modifier)? = null,
    ) {
        // Recursion guard.
        if (depth > SpecContract.MAX_DEPTH) return
        // `showIf` nodes render only while their slot has a live value.
        if (node.showIf != null && fieldValue(node.showIf) == null) return
        // Only the four base kinds render; text needs content and an
        // image needs a usable source.
        val rendered =
            when (node.type) {
                "box", "link" -> true
                "text" -> resolveText(node).isNotEmpty()
                "image" -> resolvedImageSrc(node) != null
                else -> false
            }
        // This returns before the spacer is emitted, so a hidden node never leaves an orphan
        // spacer in its row.
        if (!rendered) return
        val style = ResolvedStyle(node.style, node.type)
        // spacerBefore inserts a flex spacer before the element inside row
        // parents only — the scopeWeight fn exists solely inside Row scope,
        // and column callers pass none, so columns no-op.
        if (style.spacerBefore && scopeWeight != null && !suppressSpacer) {
            Spacer(scopeWeight(Modifier))
        }
        // Unsupported types have already returned above, so in practice only these four branches
        // run.
        when (node.type) {
            "box" -> RenderContainer(node, style, depth, scopeWeight, clickUrl = null, childAlign = childAlign, flexSelf = flexContainer)
            "link" -> RenderContainer(node, style, depth, scopeWeight, clickUrl = linkUrl(node), childAlign = childAlign, flexSelf = flexContainer)
            "text" -> RenderText(node, style, scopeWeight, flexText = flexText, childAlign = childAlign)
            "image" -> RenderImage(node, style, scopeWeight, childAlign = childAlign)
        }
    }

    /**
     * A link's click target. Precedence is explicit `href` →
     * live click url → the sanitized static `url`.
     */
    fun linkUrl(node: SpecNode): String? =
        SpecContract.explicitHref(node)
            ?: ad.clickUrl
            ?: SpecContract.sanitizeUrl(ad.url)

    @Composable
    fun containerModifier(
        style: ResolvedStyle,
        scopeWeight: ((Modifier) -> Modifier)?,
        clickUrl: String?,
    ): Modifier {
        // Modifier order matters here. Margin comes first, then size, then chrome, then click,
        // then padding. This puts margin outside the size, makes the padded area clickable, and
        // insets only the children.
        var m: Modifier = Modifier

        // Margin is outside (a padding layer before size modifiers).
        if (!style.margin.isZero) {
            m =
                m.padding(
                    start = style.margin.left.dp,
                    top = style.margin.top.dp,
                    end = style.margin.right.dp,
                    bottom = style.margin.bottom.dp,
                )
        }

        // Scoped size: grow weight, then min/max and width.
        if (style.grow && scopeWeight != null) {
            m = scopeWeight(m)
        }
        style.maxWidth?.let { m = m.widthIn(max = it.dp) }
        // A minWidth of 0 or below is ignored instead of adding a no-op constraint.
        style.minWidth?.takeIf { it > 0f }?.let { m = m.widthIn(min = it.dp) }
        when (val w = style.width) {
            is ResolvedStyle.Dimension.Px -> m = m.width(w.value.dp)
            ResolvedStyle.Dimension.Fill -> m = m.fillMaxWidth()
            null -> {}
        }
        val h = style.height
        // For containers the height is only a minimum, so content can make them taller; images
        // apply it exactly.
        if (h is ResolvedStyle.Dimension.Px) m = m.heightIn(min = h.value.dp)

        // Chrome: shape, opacity, shadow, background, border, clip.
        val shape =
            when (val r = style.borderRadius) {
                is ResolvedStyle.Radius.Px -> RoundedCornerShape(r.value.dp)
                // The 50 is a percentage of the shorter side, which gives a pill shape.
                ResolvedStyle.Radius.Full -> RoundedCornerShape(50)
                ResolvedStyle.Radius.Theme -> RoundedCornerShape(theme.radiusDp.dp)
                // With no radius the shape is square, and the clip below is skipped.
                null -> RoundedCornerShape(0.dp)
            }
        // Alpha comes before background and border, so the whole element fades together.
        style.opacity?.let { m = m.alpha(it) }
        if (style.elevation > 0f) {
            // The shadow is drawn before the background so it follows the same shape outline.
            m = m.shadow(style.elevation.dp, shape)
        }
        resolveColor(style.background, theme)?.let { m = m.background(it, shape) }
        resolveColor(style.borderColor, theme)?.let { m = m.border(1.dp, it, shape) }
        // The clip comes after background and border but before clickable, so the click indication
        // is clipped to the shape.
        if (style.borderRadius != null) m = m.clip(shape)

        // Click host (link): the click goes through the SDK with a copy
        // of the ad carrying this link's url.
        if (clickUrl != null) {
            // LocalContext is read during composition because the clickable lambda is not
            // composable.
            val context = LocalContext.current
            m =
                m.clickable {
                    gravity.handleClick(
                        context,
                        ad.copy(clickUrl = clickUrl),
                    )
                }
        }

        // Padding innermost so it insets children.
        if (!style.padding.isZero) {
            m =
                m.padding(
                    start = style.padding.left.dp,
                    top = style.padding.top.dp,
                    end = style.padding.right.dp,
                    bottom = style.padding.bottom.dp,
                )
        }
        return m
    }

    @Suppress("CyclomaticComplexMethod", "LongMethod")
    @Composable
    fun RenderContainer(
        node: SpecNode,
        style: ResolvedStyle,
        depth: Int,
        scopeWeight: ((Modifier) -> Modifier)?,
        clickUrl: String?,
        childAlign: ((Modifier) -> Modifier)? = null,
        flexSelf: ((Modifier) -> Modifier)? = null,
    ) {
        var m = containerModifier(style, scopeWeight, clickUrl)
        // The parent's flex modifier applies only to children that neither
        // refuse to shrink nor grow.
        if (flexSelf != null && !style.noShrink && !style.grow) m = flexSelf(m)
        // Alignment handed down by the parent row (e.g. baseline).
        if (childAlign != null) m = childAlign(m)
        // A space-between row with no width and no weight spans the full
        // width so its children spread out.
        if (style.direction == "row" &&
            style.justify == "space-between" &&
            style.width == null &&
            scopeWeight == null
        ) {
            // This is applied after containerModifier, on top of any maxWidth already set there.
            m = m.fillMaxWidth()
        }
        if (style.direction == "row") {
            // An unknown or missing align centres children vertically.
            val verticalAlignment =
                when (style.align) {
                    "start" -> Alignment.Top
                    "end" -> Alignment.Bottom
                    else -> Alignment.CenterVertically
                }
            Row(m, style.rowArrangement(), verticalAlignment) {
                // Flex behaviour for the children: the modifier lambdas are
                // remembered per Row scope.
                val anyNoShrink = node.children.any { ResolvedStyle(it.style, it.type).noShrink }
                // spacerReplaced: in a row with noShrink children, a
                // spacerBefore child and a visible shrinkable text child,
                // the spacers are skipped and that text takes the slack.
                val spacerReplaced =
                    anyNoShrink &&
                        node.children.any { ResolvedStyle(it.style, it.type).spacerBefore } &&
                        node.children.any { c ->
                            c.type == "text" &&
                                (c.showIf == null || fieldValue(c.showIf) != null) &&
                                resolveText(c).isNotEmpty() &&
                                ResolvedStyle(c.style, c.type).let { it.noShrink.not() && it.grow.not() }
                        }
                // Lambdas are remembered with this RowScope as the key, so children get the same
                // function instances across recompositions of the same Row.
                val scopeWeightFn: (Modifier) -> Modifier = remember(this) { { mod: Modifier -> mod.weight(1f) } }
                // Exactly one of three behaviours applies. If spacerReplaced is set, the text
                // takes a filling weight and absorbs the slack the spacers would have taken. If
                // there are only noShrink siblings, it takes a non-filling weight, so it may
                // shrink but never stretch. Otherwise it takes no weight.
                val flexTextFn = if (spacerReplaced) remember(this) { { mod: Modifier -> mod.weight(1f) } } else if (anyNoShrink) remember(this) { { mod: Modifier -> mod.weight(1f, fill = false) } } else null
                // Baseline alignment is handed to every child only when the row itself aligns by
                // baseline.
                val childAlignFn = if (style.align == "baseline") remember(this) { { mod: Modifier -> mod.alignByBaseline() } } else null
                // Containers shrink under the same non-filling weight as text, and only when some
                // sibling refuses to shrink.
                val flexContainerFn = if (anyNoShrink) remember(this) { { mod: Modifier -> mod.weight(1f, fill = false) } } else null
                // spacerReplaced is handed down as suppressSpacer, so every child skips its
                // spacerBefore once a text child has taken over the slack.
                RenderChildren(node, depth, scopeWeightFn, flexTextFn, spacerReplaced, childAlignFn, flexContainerFn)
            }
        } else {
            // An unknown or missing align places children at the start.
            val horizontalAlignment =
                when (style.align) {
                    "center" -> Alignment.CenterHorizontally
                    "end" -> Alignment.End
                    else -> Alignment.Start
                }
            Column(m, style.columnArrangement(), horizontalAlignment) {
                // Column children get no scopeWeight, flexText or alignment, so spacerBefore and
                // grow do nothing inside columns.
                RenderChildren(node, depth, scopeWeight = null)
            }
        }
    }

    /** Main-axis `justify` for Row. */
    private fun ResolvedStyle.rowArrangement(): Arrangement.Horizontal =
        when (justify) {
            "center" -> Arrangement.spacedBy(gap.dp, Alignment.CenterHorizontally)
            "end" -> Arrangement.spacedBy(gap.dp, Alignment.End)
            "space-between" -> Arrangement.SpaceBetween
            else -> Arrangement.spacedBy(gap.dp)
        }

    /** Main-axis `justify` for Column. */
    private fun ResolvedStyle.columnArrangement(): Arrangement.Vertical =
        when (justify) {
            "center" -> Arrangement.spacedBy(gap.dp, Alignment.CenterVertically)
            "end" -> Arrangement.spacedBy(gap.dp, Alignment.Bottom)
            "space-between" -> Arrangement.SpaceBetween
            else -> Arrangement.spacedBy(gap.dp)
        }

    @Suppress("CyclomaticComplexMethod")
    @Composable
    fun RenderText(
        node: SpecNode,
        style: ResolvedStyle,
        scopeWeight: ((Modifier) -> Modifier)?,
        flexText: ((Modifier) -> Modifier)? = null,
        childAlign: ((Modifier) -> Modifier)? = null,
    ) {
        // Empty text renders nothing.
        val content = resolveText(node).ifEmpty { return }.let { if (style.uppercase) it.uppercase() else it }
        // flexText lets the parent row hand this text its share of the slack.
        var m = containerModifier(style, scopeWeight, clickUrl = null)
        // Same rule as for containers: grow text already has its weight, and noShrink text keeps
        // its full width.
        if (flexText != null && !style.noShrink && !style.grow) m = flexText(m)
        if (childAlign != null) m = childAlign(m)
        // Without a lineHeight, lines are 1.4 times the font size; for example, fontSize 14 gives
        // 19.6sp.
        Text(
            text = content,
            modifier = m,
            color = resolveColor(style.color, theme) ?: Color.Unspecified,
            fontSize = style.fontSize.sp,
            fontWeight = style.fontWeight?.let { FontWeight(it) },
            letterSpacing = style.letterSpacingEm?.em ?: 0.em,
            textDecoration = if (style.underline) TextDecoration.Underline else TextDecoration.None,
            textAlign =
                when (style.textAlign) {
                    "center" -> TextAlign.Center
                    "right" -> TextAlign.End
                    else -> TextAlign.Start
                },
            lineHeight = style.lineHeight?.let { (it * style.fontSize).sp } ?: (1.4f * style.fontSize).sp,
            // nowrap: a single line with a trailing ellipsis.
            softWrap = !style.nowrap,
            maxLines = style.maxLines,
            overflow = if (style.nowrap) TextOverflow.Ellipsis else TextOverflow.Clip,
        )
    }

    @Composable
    fun RenderImage(
        node: SpecNode,
        style: ResolvedStyle,
        scopeWeight: ((Modifier) -> Modifier)?,
        childAlign: ((Modifier) -> Modifier)? = null,
    ) {
        // RenderNode has already checked this for non-null, but it is resolved again here to get
        // the value.
        val src = resolvedImageSrc(node) ?: return
        var m = containerModifier(style, scopeWeight, clickUrl = null)
        if (childAlign != null) m = childAlign(m)
        // An unsized image is a 16dp square; an explicit pixel height is
        // applied exactly.
        if (style.width == null && style.height == null) m = m.width(16.dp).height(16.dp)
        (style.height as? ResolvedStyle.Dimension.Px)?.let { m = m.height(it.value.dp) }
        // A host-provided loader renders the image when present.
        if (imageContent != null) {
            // The host loader receives the fully built modifier, so margin, size, chrome and
            // alignment apply on either path.
            imageContent(src, m)
        } else {
            SpecImage(
                url = src,
                modifier = m,
                // `fit: cover` crops; anything else fits.
                contentScale = if (style.fit == "cover") ContentScale.Crop else ContentScale.Fit,
            )
        }
    }

    /**
     * An image's loadable source. A bind resolves against the ad's fields;
     * a non-empty static src must pass the allowlist, else nothing renders.
     */
    fun resolvedImageSrc(node: SpecNode): String? {
        val raw = if (node.bind != null) fieldValue(node.bind) else node.src
        // Only static sources go through the allowlist; bound values go straight to
        // sanitizeImageUrl. An empty static src skips the allowlist and is left to
        // sanitizeImageUrl.
        if (node.bind == null && !raw.isNullOrEmpty() && !SpecContract.isAllowedImageSrc(raw)) {
            return null
        }
        return SpecContract.sanitizeImageUrl(raw)
    }

    @Composable
    fun RenderChildren(
        node: SpecNode,
        depth: Int,
        scopeWeight: ((Modifier) -> Modifier)?,
        flexText: ((Modifier) -> Modifier)? = null,
        suppressSpacer: Boolean = false,
        childAlign: ((Modifier) -> Modifier)? = null,
        flexContainer: ((Modifier) -> Modifier)? = null,
    ) {
        // Each level adds 1 to depth, and RenderNode drops any node past depth 32 together with
        // its subtree.
        node.children.forEach { RenderNode(it, depth + 1, scopeWeight, flexText, suppressSpacer, childAlign, flexContainer) }
    }
}
