/*
 * Shared fixtures for the Compose view tests: a compose rule on a bare ComponentActivity, a rule
 * chain that registers that activity before the compose rule runs, a MockWebServer that answers
 * through a supplied function, a Gravity aimed at that server, and a sample ad whose impression
 * URL lands on the same server. Test classes build these as fields, wrap the compose rule with
 * withActivityRegistered, and shut the server down after each test.
 */
package ai.pritedex.sdk.views

import ai.pritedex.sdk.Gravity
import ai.pritedex.sdk.models.AdResponse
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A compose rule whose ComponentActivity is first made known to the package manager. */
fun composeHost() = createAndroidComposeRule<ComponentActivity>()

/**
 * The outer rule adds the activity to Robolectric's package manager and only then evaluates the
 * inner compose rule, so the activity launch done by the compose rule can resolve
 * ComponentActivity.
 */
fun withActivityRegistered(compose: TestRule): RuleChain = RuleChain.outerRule { base, _ ->
    object : Statement() {
        override fun evaluate() {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
            base.evaluate()
        }
    }
}.around(compose)

/** A local server answering every request with [respond] (204 unless told otherwise). */
fun adServer(respond: (RecordedRequest) -> MockResponse = { MockResponse().setResponseCode(204) }) =
    MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = respond(request)
        }
        // Started at once so gravityFor and sampleAd can build URLs on its port.
        start()
    }

/** A Gravity whose ad and feedback URLs point at [server]. */
fun gravityFor(server: MockWebServer) =
    Gravity(RuntimeEnvironment.getApplication(), apiUrl = server.url("/ad").toString(), feedbackUrl = server.url("/ad-feedback").toString())

/**
 * The impression URL points at the local server, so showing the ad records a request with path
 * /imp?id=1; the tests check clickUrl only through the started intent.
 */
fun sampleAd(server: MockWebServer) = AdResponse(
    brandName = "Acme", title = "Run faster", adText = "Trainers for race day", cta = "Shop now",
    clickUrl = "https://ads.example/click?id=1", impUrl = server.url("/imp?id=1").toString(),
)
