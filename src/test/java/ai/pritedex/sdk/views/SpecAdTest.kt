/*
 * Robolectric tests of SpecAd, which draws an ad from a JSON renderer spec and falls back to the
 * plain card when the spec can't be used. withSpec copies the sample ad with a spec whose root is
 * a column box holding the given child nodes, so each test only writes the children. The first
 * test checks field binding, templates, showIf, maxLines, the ad badge, clicks, links and
 * thumbs-down feedback; the second checks that a disclosure text drops the badge and that several
 * kinds of bad input render the card.
 */
package ai.pritedex.sdk.views

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SpecAdTest {
    private val compose = composeHost()
    @get:Rule val rules = withActivityRegistered(compose)
    private val app = RuntimeEnvironment.getApplication()
    private val server = adServer()
    private val gravity = gravityFor(server)
    private val ad = sampleAd(server)

    @After
    fun stop() = server.shutdown()

    /**
     * The version defaults to 1; the dollar-sign escape puts a literal $ before card inside the
     * raw string, and the children are joined as a JSON array.
     */
    private fun withSpec(vararg children: String, version: Int = 1) = ad.copy(
        rendererSpec = JSONObject(
            """{"version":$version,"root":{"type":"box","style":{"direction":"column","gap":"4px","background":"${'$'}card"},
            "children":[${children.joinToString(",")}]}}""",
        ),
    )

    /**
     * Unlike the card test, this one checks only the opened URL, not the intent action; null when
     * nothing was started.
     */
    private fun clickedUrl() = shadowOf(app).nextStartedActivity?.dataString

    @Test
    fun specRendersBoundFieldsBadgeClicksAndFeedback() {
        // The children cover a bound title, a template filling two fields, a text shown only if
        // the ad has a url, and a link with its own href.
        compose.setContent {
            SpecAd(
                withSpec(
                    """{"type":"text","bind":"title","style":{"fontSize":"16px","fontWeight":600}}""",
                    """{"type":"text","text":"{brandName}: {adText}","style":{"maxLines":1}}""",
                    """{"type":"text","text":"Visit {url}","showIf":"url"}""",
                    """{"type":"link","href":"https://www.pritedex.ai/offer","children":[{"type":"text","text":"Learn more"}]}""",
                ),
                gravity, "s-1",
            )
        }
        compose.onNodeWithText("Run faster").assertIsDisplayed()
        compose.onNodeWithText("Acme: Trainers for race day").assertIsDisplayed()
        // sampleAd sets no url, so the showIf node must not render.
        compose.onNodeWithText("Visit", substring = true).assertDoesNotExist()
        // The semantics action fills the list with the text's layout; single() requires exactly
        // one, and its maxLines must be the 1 from the style.
        val layouts = mutableListOf<TextLayoutResult>()
        compose.onNodeWithText("Acme: Trainers for race day", useUnmergedTree = true)
            .performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        assertEquals(1, layouts.single().layoutInput.maxLines)
        // This spec has no disclosure text, so SpecAd adds its own badge.
        compose.onNodeWithTag("gravity-spec-ad-badge", useUnmergedTree = true).assertIsDisplayed()
        assertEquals("/imp?id=1", server.takeRequest(5, TimeUnit.SECONDS)!!.path)

        compose.onNodeWithText("Run faster").performClick()
        assertEquals(ad.clickUrl, clickedUrl())
        // A link opens its own href, not the ad's click URL.
        compose.onNodeWithText("Learn more").performClick()
        assertEquals("https://www.pritedex.ai/offer", clickedUrl())

        // Thumbs-down sends sentiment and a reasons array of not_interested, then the feedback row
        // goes away.
        compose.onNodeWithText("👎").performClick()
        val feedback = JSONObject(server.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8())
        assertEquals("thumbs_down", feedback.getString("sentiment"))
        assertEquals("""["not_interested"]""", feedback.getJSONArray("reasons").toString())
        compose.onNodeWithTag("gravity-spec-feedback").assertDoesNotExist()
    }

    @Test
    fun disclosedSpecHasNoBadgeAndBadSpecsFallBackToCard() {
        // Held in state so each fallback case below recomposes the same SpecAd; here a literal
        // Sponsored text counts as disclosure, so no badge is drawn.
        val current = mutableStateOf(withSpec("""{"type":"text","text":"Sponsored"}""", """{"type":"text","bind":"title"}"""))
        compose.setContent { SpecAd(current.value, gravity, "s-1") }
        compose.onNodeWithTag("gravity-spec-root").assertIsDisplayed()
        compose.onNodeWithTag("gravity-spec-ad-badge", useUnmergedTree = true).assertDoesNotExist()

        // Each case must render the card: no spec at all, an unsupported style key, version 2, and
        // a binding to url, which the sample ad doesn't set.
        for (fallback in listOf(
            ad,
            withSpec("""{"type":"text","bind":"title","style":{"float":"left"}}"""),
            withSpec("""{"type":"text","bind":"title"}""", version = 2),
            withSpec("""{"type":"text","text":"Sponsored"}""", """{"type":"text","bind":"url"}"""),
        )) {
            current.value = fallback
            compose.waitForIdle()
            compose.onNodeWithTag("gravity-spec-root").assertDoesNotExist()
            // The card's Ad label and CTA prove the fallback, alongside the missing spec root.
            compose.onNodeWithText("Ad").assertIsDisplayed()
            compose.onNodeWithText("Shop now").assertIsDisplayed()
        }
    }
}
