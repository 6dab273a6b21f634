/*
 * Robolectric tests of the GravityAd card: which texts it shows, that it sends one impression
 * request, that the CTA and the title open the click URL, and that a thumbs-up posts feedback and
 * then hides the feedback row. JUnit builds a new instance for each test, so each test gets its
 * own server and Gravity, and stop shuts that server down.
 */
package ai.pritedex.sdk.views

import android.content.Intent
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GravityAdTest {
    private val compose = composeHost()
    @get:Rule val rules = withActivityRegistered(compose)
    private val app = RuntimeEnvironment.getApplication()
    private val server = adServer()
    private val gravity = gravityFor(server)
    private val ad = sampleAd(server)

    @After
    fun stop() = server.shutdown()

    /**
     * Pops the next started activity, asserts it is a VIEW intent and returns its URL; returns
     * null when nothing was started.
     */
    private fun clickedUrl() = shadowOf(app).nextStartedActivity?.let {
        assertEquals(Intent.ACTION_VIEW, it.action)
        it.dataString
    }

    @Test
    fun cardShowsAdTracksOnceOpensClicksAndSendsFeedback() {
        // Changed after the impression to force a recomposition with a new modifier, which the
        // final quiet-server check shows sends no second impression.
        val padding = mutableStateOf(0)
        compose.setContent { GravityAd(ad, gravity, "s-1", Modifier.padding(padding.value.dp)) }
        listOf("Acme", "Ad", "Run faster", "Trainers for race day", "Shop now").forEach {
            compose.onNodeWithText(it).assertIsDisplayed()
        }
        // The first request the server sees must be the impression, and it must arrive within 5 s.
        assertEquals("/imp?id=1", server.takeRequest(5, TimeUnit.SECONDS)!!.path)
        padding.value = 4
        compose.waitForIdle()

        compose.onNodeWithText("Shop now").performClick()
        assertEquals(ad.clickUrl, clickedUrl())
        compose.onNodeWithText("Run faster").performClick()
        assertEquals(ad.clickUrl, clickedUrl())

        // Thumbs-up posts JSON to the feedback URL; afterwards both buttons are gone.
        compose.onNodeWithText("👍").performClick()
        val feedback = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/ad-feedback", feedback.path)
        assertEquals("thumbs_up", JSONObject(feedback.body.readUtf8()).getString("sentiment"))
        compose.onNodeWithText("👍").assertDoesNotExist()
        compose.onNodeWithText("👎").assertDoesNotExist()
        // 300 ms with no request shows that neither the recomposition nor the feedback set off
        // another impression or feedback call.
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS))
    }

    @Test
    fun feedbackRowCanBeHidden() {
        compose.setContent { GravityAd(ad, gravity, "s-1", showFeedback = false) }
        compose.onNodeWithText("Run faster").assertIsDisplayed()
        compose.onNodeWithText("👍").assertDoesNotExist()
    }
}
