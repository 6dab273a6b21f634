/*
 * Shows a fixed two-message chat and, below it, every ad the server returns for that chat.
 * onCreate builds one Gravity client from the server address in the launching intent. Compose
 * draws the chat at once, and a LaunchedEffect fills the ad list when getAds returns, which
 * recomposes the column with one SpecAd per ad.
 */
package ai.pritedex.example

import ai.pritedex.sdk.Gravity
import ai.pritedex.sdk.models.AdResponse
import ai.pritedex.sdk.models.Message
import ai.pritedex.sdk.models.Placement
import ai.pritedex.sdk.views.SpecAd
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * The host app's part: a short chat, the ads fetched for it in two placements, each shown with SpecAd.
 * The ad server's address comes from the launching intent's [EXTRA_SERVER].
 */
class ExampleActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val server = intent.getStringExtra(EXTRA_SERVER) ?: error("no ad server address in the intent")
        val gravity = Gravity(this, apiKey = "example-key", apiUrl = "$server/api/v1/ad", feedbackUrl = "$server/ad-feedback")
        val chat = listOf(
            Message("user", "Which shoes should I get for my first marathon?"),
            Message("assistant", "Look for light, cushioned trainers and break them in on long runs."),
        )
        setContent {
            MaterialTheme {
                var ads by remember { mutableStateOf(emptyList<AdResponse>()) }
                // Keyed on Unit, so the request runs once when this content first composes, and
                // not again on the recomposition that the new ads cause.
                LaunchedEffect(Unit) {
                    ads = gravity.getAds(chat, SESSION, placements = listOf(Placement.belowResponse(), Placement.inlineResponse())).ads
                }
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    chat.forEach { Text("${it.role}: ${it.content}") }
                    // The "ad" test tag is what ExampleRun polls for to tell that ads have
                    // arrived.
                    ads.forEach { SpecAd(it, gravity, SESSION, Modifier.testTag("ad")) }
                }
            }
        }
    }

    companion object {
        const val EXTRA_SERVER = "server"
        private const val SESSION = "example-session"
    }
}
