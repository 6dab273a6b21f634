/*
 * Renders an AdResponse as a tappable Material card in Jetpack Compose and sends impression, click
 * and feedback events through the supplied Gravity instance. The current Android context is read
 * once and passed to handleClick from both the card and the CTA button, so either tap takes the
 * same path. A remembered flag hides the thumbs row after one vote, and sessionId is used only by
 * those feedback calls. Each optional field of the ad adds its element only when it is non-null.
 */
package ai.pritedex.sdk.views

import ai.pritedex.sdk.Gravity
import ai.pritedex.sdk.models.AdResponse
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Composable version of the Gravity ad card — a styled Card with brand row,
 * title, body, and CTA button whose clicks are handled by the SDK.
 *
 * Impression tracking is automatic via `LaunchedEffect(ad.impUrl)` — fires
 * when the ad is composed and again whenever `impUrl` changes. Pass
 * `showFeedback = false` to hide the feedback row.
 */
@Composable
fun GravityAd(
    ad: AdResponse,
    gravity: Gravity,
    sessionId: String,
    modifier: Modifier = Modifier,
    showFeedback: Boolean = true,
) {
    // Read here during composition because the click lambdas below run outside composition, where
    // LocalContext.current cannot be read.
    val context = LocalContext.current
    // Keyed on the ad, so a different ad passed to this call site shows the feedback row again.
    val feedbackSent = remember(ad) { mutableStateOf(false) }

    // Keyed on impUrl alone, so recomposing with the same impUrl does not track again, even when
    // other fields of the ad change.
    LaunchedEffect(ad.impUrl) {
        gravity.trackImpression(ad)
    }

    // The card and the CTA button both call handleClick; a tap on the button is consumed by the
    // button, so the card's clickable does not also fire for that tap.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .clickable { gravity.handleClick(context, ad) },
        shape = RoundedCornerShape(10.dp),
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            // Brand + sponsored row (favicon + brand + "Ad" label)
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The favicon and brand name are each skipped when null, so the row may hold only
                // the Ad label.
                ad.favicon?.let { url ->
                    SpecImage(
                        url = url,
                        modifier = Modifier
                            .size(16.dp)
                            .clip(RoundedCornerShape(3.dp)),
                    )
                }
                ad.brandName?.let { name ->
                    Text(
                        text = name,
                        fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The weighted spacer takes the leftover width, which pushes the Ad label to the
                // right edge whatever precedes it.
                Spacer(Modifier.weight(1f))
                Text(
                    text = "Ad",
                    fontSize = 10.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            Spacer(Modifier.height(4.dp))

            // Title
            ad.title?.let { title ->
                Text(
                    text = title,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // Each trailing spacer sits inside its let block, so a missing title or body
                // leaves no gap behind it.
                Spacer(Modifier.height(4.dp))
            }

            // Body
            ad.adText?.let { body ->
                Text(
                    text = body,
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(8.dp))
            }

            // CTA + feedback row
            Row(verticalAlignment = Alignment.CenterVertically) {
                // With no cta there is no button, and the weighted spacer still keeps the feedback
                // buttons at the right edge.
                ad.cta?.let { cta ->
                    Button(
                        onClick = { gravity.handleClick(context, ad) },
                        shape = RoundedCornerShape(6.dp),
                        contentPadding = PaddingValues(
                            horizontal = 12.dp,
                            vertical = 4.dp,
                        ),
                    ) {
                        Text(cta)
                    }
                }
                Spacer(Modifier.weight(1f))
                // Once either vote is sent, the row disappears. While this state stays remembered,
                // the card sends at most one sentiment per ad.
                if (showFeedback && !feedbackSent.value) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The flag is set right after sendFeedback returns, without checking any
                        // result, so the row hides whatever the send's outcome.
                        TextButton(onClick = {
                            gravity.sendFeedback(sessionId, ad, Gravity.Sentiment.THUMBS_UP)
                            feedbackSent.value = true
                        }) { Text("👍") }
                        TextButton(onClick = {
                            gravity.sendFeedback(sessionId, ad, Gravity.Sentiment.THUMBS_DOWN)
                            feedbackSent.value = true
                        }) { Text("👎") }
                    }
                }
            }
        }
    }
}
