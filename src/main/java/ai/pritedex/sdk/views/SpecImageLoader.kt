package ai.pritedex.sdk.views

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetches and decodes the images that [SpecImage] shows, keeping decoded bitmaps in memory by URL.
 */
object SpecImageLoader {
    private const val MAX_CACHED = 64

    private val httpClient = OkHttpClient()
    private val cache = LruCache<String, Bitmap>(MAX_CACHED)

    fun cached(url: String): Bitmap? = cache.get(url)

    /** The decoded image, or null when the request fails or the body is not an image. */
    suspend fun load(url: String): Bitmap? = cached(url) ?: withContext(Dispatchers.IO) {
        try {
            httpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                val bytes = response.body?.bytes()
                if (!response.isSuccessful || bytes == null) return@use null
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.also { cache.put(url, it) }
            }
        } catch (_: Exception) {
            null
        }
    }
}
