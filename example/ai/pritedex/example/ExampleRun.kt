/*
 * Drives ExampleActivity under Robolectric against a live ad server, passing the server address
 * through the intent. It waits until the Compose semantics tree holds an ad-tagged node or ten
 * seconds pass, gives images more time, then prints every text on screen and draws the content
 * view into a PNG. Each wait both advances the paused main looper and sleeps for real, so work
 * running on other threads in real time can finish and post its results back.
 */
package ai.pritedex.example

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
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
    @Test
    fun showAds() {
        val server = System.getProperty("example.server") ?: error("set -Dexample.server=http://127.0.0.1:PORT")
        val intent = Intent(RuntimeEnvironment.getApplication(), ExampleActivity::class.java)
            .putExtra(ExampleActivity.EXTRA_SERVER, server)
        val activity = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup().get()
        val content = activity.findViewById<View>(android.R.id.content)!!
        val semantics = findRoot(content)!!.semanticsOwner

        val deadline = System.currentTimeMillis() + 10_000
        // Reaching the deadline does not fail the run; the screen is still printed and saved, just
        // possibly without ads.
        while (!hasTag(semantics.unmergedRootSemanticsNode, "ad") && System.currentTimeMillis() < deadline) runMainLooper(50)
        // Let the favicons arrive before the screen is drawn.
        repeat(20) { runMainLooper(50) }

        texts(semantics.unmergedRootSemanticsNode).forEach(::println)
        // Sized from the content view's laid-out bounds; at the configured 360dp width and xhdpi
        // (2 px per dp) it is 720 px wide.
        val bitmap = Bitmap.createBitmap(content.width, content.height, Bitmap.Config.ARGB_8888)
        content.draw(Canvas(bitmap))
        // Resolved against the working directory; the target directory must already exist, or
        // outputStream throws.
        val file = File("target/example-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen saved to $file")
    }

    private fun runMainLooper(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        Thread.sleep(ms)
    }

    /**
     * Depth-first search that returns the first view implementing RootForTest, which is the
     * Compose host view, checking children in index order.
     */
    private fun findRoot(view: View): RootForTest? = view as? RootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findRoot(group.getChildAt(it)) } }

    private fun hasTag(node: SemanticsNode, tag: String): Boolean =
        node.config.getOrNull(SemanticsProperties.TestTag) == tag || node.children.any { hasTag(it, tag) }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
}
