package ai.pritedex.example

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Runs ExampleActivity under Robolectric against the ad server at -Dexample.server, prints the
 * texts on its screen and saves a PNG of it as target/example-screen.png (see the README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
class ExampleRun {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun showAds() {
        val server = System.getProperty("example.server") ?: error("set -Dexample.server=http://127.0.0.1:PORT")
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ExampleActivity::class.java))
        val intent = Intent(app, ExampleActivity::class.java).putExtra(ExampleActivity.EXTRA_SERVER, server)
        ActivityScenario.launch<ExampleActivity>(intent).use { scenario ->
            compose.waitUntil(10_000) { compose.onAllNodesWithTag("ad").fetchSemanticsNodes().isNotEmpty() }
            // Let the favicons arrive before the screen is drawn.
            Thread.sleep(1_000)
            compose.waitForIdle()
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes()
                .forEach { node -> println(node.config[SemanticsProperties.Text].joinToString(" ")) }
            scenario.onActivity { activity ->
                val view = activity.findViewById<View>(android.R.id.content)!!
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val file = File("target/example-screen.png")
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screen saved to $file")
            }
        }
    }
}
