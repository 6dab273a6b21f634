package ai.pritedex.sdk.views

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.unit.dp
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SpecImageTest {
    private val compose = composeHost()
    @get:Rule val rules = withActivityRegistered(compose)
    private val server = adServer { request ->
        when (request.path) {
            "/red.png" -> MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(redPng()))
            "/text" -> MockResponse().setBody("not an image")
            else -> MockResponse().setResponseCode(500)
        }
    }
    private val placeholder = 0xFFE7E0EC.toInt() // Material3's light surfaceVariant

    @After
    fun stop() = server.shutdown()

    private fun redPng(): ByteArray {
        val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    /** The colour drawn at the centre of the node tagged [tag]. */
    private fun colorAt(tag: String): Int {
        compose.waitForIdle()
        val center = compose.onNodeWithTag(tag).fetchSemanticsNode().boundsInRoot.center
        val view = compose.activity.findViewById<View>(android.R.id.content)!!
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap.getPixel(center.x.toInt(), center.y.toInt())
    }

    @Test
    fun loadsShowsAndCachesImage() {
        val url = server.url("/red.png").toString()
        val shown = mutableStateOf(true)
        compose.setContent { Column { if (shown.value) SpecImage(url, Modifier.size(40.dp).testTag("image")) } }
        compose.waitUntil(5_000) { SpecImageLoader.cached(url) != null }
        assertEquals(Color.RED, colorAt("image"))

        shown.value = false
        compose.waitForIdle()
        shown.value = true
        assertEquals(Color.RED, colorAt("image"))
        assertEquals(1, server.requestCount)
    }

    @Test
    fun failingOrUndecodableUrlKeepsPlaceholder() {
        for (path in listOf("/missing.png", "/text")) {
            val url = server.url(path).toString()
            assertNull(runBlocking { SpecImageLoader.load(url) })
            assertNull(SpecImageLoader.cached(url))
        }
        val url = server.url("/text").toString()
        compose.setContent { SpecImage(url, Modifier.size(40.dp).testTag("image")) }
        compose.waitUntil(5_000) { server.requestCount == 3 }
        assertEquals(placeholder, colorAt("image"))
    }
}
