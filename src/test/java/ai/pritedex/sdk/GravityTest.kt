/*
 * Tests the Gravity client against a MockWebServer: the body and headers of the ad request, how
 * replies map to status, ads and error, the impression GET, the feedback POST and the click
 * intent. Each test instance builds one client from the server's URLs with an API key and one
 * excluded topic. Each test queues replies first, then reads the requests back in the order they
 * were sent.
 */
package ai.pritedex.sdk

import ai.pritedex.sdk.models.AdResponse
import ai.pritedex.sdk.models.Message
import ai.pritedex.sdk.models.Placement
import android.app.Application
import android.content.Intent
import android.net.Uri
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GravityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = MockWebServer().apply { start() }
    /**
     * Built after server in property order, since its URLs come from the started server; JUnit
     * makes a new instance, and so a new server, for each test.
     */
    private val gravity = Gravity(
        app, apiKey = "key-1", apiUrl = server.url("/api/v1/ad").toString(),
        feedbackUrl = server.url("/ad-feedback").toString(), excludedTopics = listOf("politics"),
    )

    @After
    fun stop() = server.shutdown()

    @Test
    fun getAdsPostsTheRequestAndParsesAds() {
        server.enqueue(
            MockResponse().setBody(
                """[{"title":"Run faster","placement":"below_response","placement_id":"main",
                "renderer_spec":{"root":{"type":"box"}},"leadForm":{"submit_url":"https://x.example/l","fields":[]}}]""",
            ),
        )
        val result = runBlocking {
            // Of the four messages a, b, x and c, the request is expected to carry only b and c,
            // without the "bot" entry or the first user message.
            gravity.getAds(
                messages = listOf(Message("user", "a"), Message("assistant", "b"), Message("bot", "x"), Message("user", "c")),
                sessionId = "s-1",
                placements = listOf(Placement.belowResponse(), Placement("inline_response", "side")),
                userIP = "1.2.3.4",
                hashedIdentity = hashPII(email = "jane@example.com", phone = "555 0100"),
                extraUserFields = mapOf("plan" to "pro"),
                extraDeviceFields = mapOf("app_id" to "demo"),
            )
        }
        assertEquals(200, result.status)
        assertEquals("Run faster", result.ads.single().title)
        assertEquals("box", result.ads[0].rendererSpec!!.getJSONObject("root").getString("type"))
        assertEquals("https://x.example/l", result.ads[0].leadForm!!.submitUrl)

        val request = server.takeRequest()
        assertEquals("POST", request.method)
        assertEquals("/api/v1/ad", request.path)
        assertEquals("Bearer key-1", request.getHeader("Authorization"))
        val body = JSONObject(request.body.readUtf8())
        assertEquals("""[{"role":"assistant","content":"b"},{"role":"user","content":"c"}]""", body.getJSONArray("messages").toString())
        assertEquals("s-1", body.getString("sessionId"))
        assertEquals("""[{"placement":"below_response","placement_id":"main"},{"placement":"inline_response","placement_id":"side"}]""",
            body.getJSONArray("placements").toString())
        val user = body.getJSONObject("user")
        // With no user id supplied, the request names the user "anonymous", and userIP is copied
        // into both user.ip and device.ip.
        assertEquals("anonymous", user.getString("id"))
        assertEquals("1.2.3.4", user.getString("ip"))
        assertEquals(hashPII(email = "jane@example.com").emailHash, user.getString("email_hash"))
        assertEquals(hashPII(phone = "5550100").hashedPhone, user.getString("hashed_phone"))
        assertEquals("pro", user.getString("plan"))
        val device = body.getJSONObject("device")
        assertTrue(device.getString("ua").contains("GravitySDK/1.0"))
        assertEquals("mobile", device.getString("device_type"))
        assertEquals("1.2.3.4", device.getString("ip"))
        assertEquals("demo", device.getString("app_id"))
        // Defaults when the caller sets none: relevancy 0.2, testAd true, and no consent object
        // because nothing supplies one.
        assertEquals(0.2, body.getDouble("relevancy"), 0.0)
        assertEquals("psp1", body.getString("specCapabilities"))
        assertTrue(body.getBoolean("testAd"))
        assertEquals("""["politics"]""", body.getJSONArray("excludedTopics").toString())
        assertFalse(body.has("consent"))
    }

    @Test
    fun noContentAndFailuresGiveNoAds() {
        server.enqueue(MockResponse().setResponseCode(204))
        // production=true turns testAd off and relevancy 0.5 passes through unchanged; a 204 reply
        // gives status 204 and no ads.
        val empty = runBlocking { gravity.getAds(listOf(Message("user", "a")), "s", placements = emptyList(), production = true, relevancy = 0.5) }
        assertEquals(204, empty.status)
        assertTrue(empty.ads.isEmpty())
        val body = JSONObject(server.takeRequest().body.readUtf8())
        assertFalse(body.getBoolean("testAd"))
        assertEquals(0.5, body.getDouble("relevancy"), 0.0)

        server.enqueue(MockResponse().setBody("""{"not":"a list"}"""))
        val malformed = runBlocking { gravity.getAds(emptyList(), "s", placements = emptyList()) }
        // An HTTP 200 whose body is not a JSON array is reported as status 0 with an error, the
        // same as a transport failure.
        assertEquals(0, malformed.status)
        assertNotNull(malformed.error)

        // With the server shut down the connection fails, giving status 0, no ads and an error
        // instead of an exception.
        server.shutdown()
        val failed = runBlocking { gravity.getAds(emptyList(), "s", placements = emptyList()) }
        assertEquals(0, failed.status)
        assertTrue(failed.ads.isEmpty())
        assertNotNull(failed.error)
    }

    @Test
    fun impressionAndFeedbackReachTheServer() {
        server.enqueue(MockResponse().setResponseCode(204))
        server.enqueue(MockResponse().setResponseCode(204))
        val ad = AdResponse(impUrl = server.url("/imp?id=7").toString(), placement = "below_response", placementId = "main")
        // The request is awaited with a five-second timeout, which leaves room for the send to
        // happen in the background.
        gravity.trackImpression(ad)
        val impression = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("GET", impression.method)
        assertEquals("/imp?id=7", impression.path)

        // Feedback goes to feedbackUrl with the key in X-API-Key, not the Bearer header the ad
        // request uses.
        gravity.sendFeedback("s-1", ad, Gravity.Sentiment.THUMBS_DOWN, listOf("not_interested"), "meh", "u-1")
        val feedback = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("POST", feedback.method)
        assertEquals("/ad-feedback", feedback.path)
        assertEquals("key-1", feedback.getHeader("X-API-Key"))
        // Both sides go through JSONObject.toString, which keeps insertion order, so the expected
        // literal also fixes the key order of the feedback body.
        assertEquals(
            JSONObject("""{"sessionId":"s-1","impUrl":"${ad.impUrl}","sentiment":"thumbs_down","reasons":["not_interested"],
                "comment":"meh","userId":"u-1","placement":"below_response","placementId":"main"}""").toString(),
            JSONObject(feedback.body.readUtf8()).toString(),
        )

        gravity.trackImpression(AdResponse())
        // An ad with no impUrl sends nothing; the check is that the 300 ms wait passes with no
        // request.
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS))
    }

    @Test
    fun handleClickStartsViewIntentInNewTask() {
        gravity.handleClick(app, AdResponse(clickUrl = "https://ads.example/click?id=7"))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://ads.example/click?id=7"), intent.data)
        // NEW_TASK is needed because the activity is started from the application context, which
        // has no task of its own.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        gravity.handleClick(app, AdResponse())
        // With no clickUrl, no activity is started.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
