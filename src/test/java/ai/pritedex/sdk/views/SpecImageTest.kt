/*
 * Tests SpecImage and SpecImageLoader in a real activity rather than under the compose rule. The
 * server returns an 8×8 red PNG for /red.png, a non-image body for /text and 500 for anything
 * else. settle pumps the main looper while giving IO threads real time, and imageColor reads back
 * the drawn pixel. One test checks that an image loads, shows and is served from the cache when
 * the composable comes back; the other checks that failing or undecodable URLs yield null, stay
 * out of the cache and leave the placeholder colour.
 */
package ai.pritedex.sdk.views

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.ByteArrayOutputStream
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * SpecImage in a plain activity, as an app composes it: its effects resume on the main thread.
 * (Under the compose test rule they resume on the thread that ends the IO.)
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SpecImageTest {
    private val server = adServer { request ->
        when (request.path) {
            "/red.png" -> MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(redPng()))
            "/text" -> MockResponse().setBody("not an image")
            else -> MockResponse().setResponseCode(500)
        }
    }
    /**
     * setup() takes the activity to resumed, so content set on it gets laid out with a real size.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val placeholder = 0xFFE7E0EC.toInt() // Material3's light surfaceVariant

    @After
    fun stop() = server.shutdown()

    private fun redPng(): ByteArray {
        val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    /** Runs the main looper until [done] holds (5 s at most), then lets the UI settle. */
    private fun settle(done: () -> Boolean = { true }) {
        val deadline = System.currentTimeMillis() + 5_000
        do {
            // idleFor runs main-looper tasks due within 50 ms of simulated time, and the short
            // real sleep lets the loader's background IO progress between passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        } while (!done() && System.currentTimeMillis() < deadline)
        // A last pass so any recomposition or redraw triggered by the final result is done before
        // pixels are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /** The colour drawn at the centre of the 40dp image in the content's top-left corner. */
    private fun imageColor(): Int {
        val view = activity.findViewById<View>(android.R.id.content)!!
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The 40dp image's centre is 20dp in; at density 1.0 that is pixel (20, 20), at 2.0 pixel
        // (40, 40).
        val center = (20 * activity.resources.displayMetrics.density).toInt()
        return bitmap.getPixel(center, center)
    }

    @Test
    fun loadsShowsAndCachesImage() {
        val url = server.url("/red.png").toString()
        val shown = mutableStateOf(true)
        activity.setContent { if (shown.value) SpecImage(url, Modifier.size(40.dp)) }
        // Waits until the bitmap is both cached and drawn.
        settle { SpecImageLoader.cached(url) != null && imageColor() == Color.RED }
        assertEquals(Color.RED, imageColor())

        // Removing and re-adding the composable creates a fresh SpecImage; a request count still
        // at 1 shows it drew from the cache.
        shown.value = false
        settle()
        shown.value = true
        settle()
        assertEquals(Color.RED, imageColor())
        assertEquals(1, server.requestCount)
    }

    @Test
    fun failingOrUndecodableUrlKeepsPlaceholder() {
        // /missing.png hits the server's 500 branch; /text returns a body that is not an image.
        for (path in listOf("/missing.png", "/text")) {
            val url = server.url(path).toString()
            assertNull(runBlocking { SpecImageLoader.load(url) })
            // A failed load must not be cached, so a later load would try again.
            assertNull(SpecImageLoader.cached(url))
        }
        activity.setContent { SpecImage(server.url("/text").toString(), Modifier.size(40.dp)) }
        // Three requests: the two direct loads plus the one made by the composable.
        settle { server.requestCount == 3 }
        // Extra real time, then another settle, so a late result would already be drawn before the
        // placeholder is checked.
        Thread.sleep(200)
        settle()
        assertEquals(placeholder, imageColor())
    }
}
