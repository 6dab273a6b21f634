/*
 * Renders an ad in one of two ways: as a Compose tree built from its parsed renderer spec, or
 * through GravityAd when the spec is absent or fails validation. SpecAd parses the spec, wraps the
 * ad and theme in a SpecRenderEnv, and checks conformance before choosing a path. On the spec path
 * it records an impression, makes the root clickable, overlays an AD badge when the spec has no
 * disclosure, and shows thumbs feedback buttons until one is pressed. resolveColor maps named
 * color tokens to colors, preferring GravityTheme values over the host Material scheme.
 */
package ai.pritedex.sdk.views

import ai.pritedex.sdk.Gravity
import ai.pritedex.sdk.models.AdResponse
import ai.pritedex.sdk.spec.ResolvedStyle
import ai.pritedex.sdk.spec.SpecContract
import ai.pritedex.sdk.spec.SpecValidator
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * Renders one ad from its inline `rendererSpec` with native Compose controls.
 *
 * A spec-conformant ad renders its node tree; a missing or non-conformant spec
 * falls back to [GravityAd].
 */
@Composable
fun SpecAd(
    ad: AdResponse,
    gravity: Gravity,
    sessionId: String,
    modifier: Modifier = Modifier,
    theme: GravityTheme = GravityTheme(),
    showFeedback: Boolean = true,
    imageContent: (@Composable (url: String, modifier: Modifier) -> Unit)? = null,
) {
    // Parsing is keyed on ad.rendererSpec, so it reruns only when the spec text changes; a null
    // result sends the ad to the fallback view.
    val spec = remember(ad.rendererSpec) { SpecContract.parse(ad.rendererSpec) }
    // env is rebuilt on every recomposition, unlike spec and conformant, so it always carries the
    // current theme and imageContent.
    val env = SpecRenderEnv(
        ad = ad,
        theme = theme,
        gravity = gravity,
        imageContent = imageContent,
    )
    // Conformance needs all three checks: a parsed spec, the psp1 flag from validation, and a tree
    // that yields content from the ad's field values via env.fieldValue. It is keyed on spec and
    // ad only, so a theme change does not recheck it.
    val conformant = remember(spec, ad) {
        spec != null &&
            SpecValidator.validate(spec).psp1 &&
            SpecContract.producesContent(spec) { env.fieldValue(it) }
    }

    // Repeating spec == null here lets the else branch use spec as non-null.
    if (!conformant || spec == null) {
        // Missing or non-conformant spec: fall back to the standard ad view.
        GravityAd(ad, gravity, sessionId, modifier, showFeedback)
    } else {
        // The effect is keyed on ad.impUrl, so the impression is sent once when this branch first
        // composes and again only if the URL changes.
        LaunchedEffect(ad.impUrl) { gravity.trackImpression(ad) }
        // The flag resets when ad changes, so a new ad shows the buttons again.
        var feedbackSent by remember(ad) { mutableStateOf(false) }
        val hasDisclosure = remember(spec) { SpecContract.hasDisclosure(spec) }
        val context = LocalContext.current
        Column(modifier = modifier) {
            Box(
                modifier = Modifier.testTag("gravity-spec-root")
                    .then(
                        // A root link node handles its own navigation; otherwise the
                        // whole root opens the ad's destination.
                        if (spec.root.type == "link") Modifier
                        else (ad.clickUrl ?: SpecContract.sanitizeUrl(ad.url))
                            ?.let { wrapperUrl ->
                                Modifier.clickable {
                                    // The copy swaps in the chosen URL as clickUrl: ad.clickUrl
                                    // when present, else the sanitized ad.url. When both are null,
                                    // the root gets no click handler.
                                    gravity.handleClick(context, ad.copy(clickUrl = wrapperUrl))
                                }
                            } ?: Modifier,
                    ),
            ) {
                // The tree is rendered at depth 0 with no parent. The badge is composed after it,
                // so it draws on top within the Box.
                env.RenderNode(spec.root, 0, null)
                // The badge appears only when the spec declares no disclosure of its own.
                if (!hasDisclosure) AdBadgeOverlay(Modifier.align(Alignment.TopEnd))
            }
            if (showFeedback && !feedbackSent) {
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .testTag("gravity-spec-feedback"),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each button sets feedbackSent before sending, which removes the row on
                        // the next recomposition. Thumbs up sends no reasons, while thumbs down
                        // adds "not_interested".
                        TextButton(onClick = {
                            feedbackSent = true
                            gravity.sendFeedback(sessionId, ad, Gravity.Sentiment.THUMBS_UP)
                        }) { Text("👍") }
                        TextButton(onClick = {
                            feedbackSent = true
                            gravity.sendFeedback(
                                sessionId,
                                ad,
                                Gravity.Sentiment.THUMBS_DOWN,
                                listOf("not_interested"),
                            )
                        }) { Text("👎") }
                    }
                }
            }
        }
    }
}

/**
 * Translucent "AD" badge overlaid in the top-trailing corner of SpecAd content, using
 * MaterialTheme color tokens (host theme).
 */
@Composable
private fun AdBadgeOverlay(modifier: Modifier = Modifier) {
    // The first padding, applied outside the clip, keeps the badge 6dp from the corner. The second
    // padding sits inside the clipped background.
    val shape = RoundedCornerShape(4.dp)
    Text(
        text = "AD",
        modifier = modifier
            .padding(6.dp)
            .clip(shape)
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.92f))
            .padding(horizontal = 5.dp, vertical = 1.dp)
            .testTag("gravity-spec-ad-badge"),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 9.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.08.em,
    )
}

/**
 * Returns null for a null or unrecognized token, so callers can keep their own default color.
 */
@Composable
internal fun resolveColor(token: ResolvedStyle.TokenColor?, theme: GravityTheme): Color? {
    if (token == null) return null
    val scheme = MaterialTheme.colorScheme
    // SDK theme tokens first, then the host Material theme.
    val base = when (token.token) {
        "foreground" -> theme.foreground ?: scheme.onBackground
        "background" -> theme.background ?: scheme.background
        "card-foreground" -> theme.cardForeground ?: scheme.onSurface
        "card" -> theme.card ?: scheme.surface
        "muted-foreground" -> theme.mutedForeground ?: scheme.onSurfaceVariant
        "muted" -> theme.muted ?: scheme.surfaceVariant
        "accent-foreground" -> theme.accentForeground ?: scheme.onSecondaryContainer
        "accent" -> theme.accent ?: scheme.secondaryContainer
        "primary-foreground" -> theme.primaryForeground ?: scheme.onPrimary
        "primary" -> theme.primary ?: scheme.primary
        "border" -> theme.border ?: scheme.outlineVariant
        else -> return null
    }
    // An alphaPercent of 100 or more keeps the base color unchanged. Otherwise alpha is replaced
    // rather than multiplied; for example, 40 gives alpha 0.4f whatever the base's own alpha was.
    return if (token.alphaPercent >= 100) base else base.copy(alpha = token.alphaPercent / 100f)
}
