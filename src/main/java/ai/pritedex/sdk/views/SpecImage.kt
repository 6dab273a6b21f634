package ai.pritedex.sdk.views

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale

/**
 * Composable that renders a remote image loaded through `SpecImageLoader`.
 *
 * Starts from the loader's cached bitmap, if any, and shows a surface-variant
 * placeholder while loading or when the load yields no bitmap.
 */
@Composable
fun SpecImage(
    url: String,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
) {
    // Keyed on url, so a new url starts from its own cached bitmap instead of showing the previous
    // image.
    val images = remember(url) { mutableStateOf<Bitmap?>(SpecImageLoader.cached(url)) }
    LaunchedEffect(url) {
        // Restarts per url, cancelling the earlier load; a null result replaces even a cached
        // bitmap with the placeholder.
        images.value = SpecImageLoader.load(url)
    }
    val bitmap = images.value
    if (bitmap != null) {
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = null,
            modifier = modifier,
            contentScale = contentScale,
        )
    } else {
        // Empty surface keeps the modifier's size while no bitmap exists.
        Surface(
            modifier = modifier,
            color = MaterialTheme.colorScheme.surfaceVariant,
        ) {}
    }
}
