/*
 * Shared Compose pieces for the screens: a back button, centered empty and loading states, a live
 * badge and an image view that downloads pictures. RemoteImage fetches bytes with the shared
 * Http.client on the IO dispatcher, decodes them into a bitmap and keeps recent bitmaps in a
 * process-wide LruCache keyed by URL. Rows that scroll back into view, or the same picture on
 * another screen, then show at once without a new request.
 */
package com.garsanix.talrefen.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.garsanix.talrefen.data.Http
import com.garsanix.talrefen.i18n.tr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** Back arrow that pops the navigation stack. */
@Composable
fun BackNavigationIcon(nav: NavController) = BackNavigationIcon { nav.popBackStack() }

/**
 * Overload taking a plain callback, for screens that close by some other means than popping the
 * stack.
 */
@Composable
fun BackNavigationIcon(onClose: () -> Unit) {
    IconButton(onClick = onClose) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = tr("Retour"))
    }
}

/** Centered icon, title and optional subtitle for empty or failed screens. */
@Composable
fun EmptyState(
    icon: ImageVector,
    title: String,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
    action: (@Composable () -> Unit)? = null,
) {
    // Centered vertically with 10dp gaps; the subtitle and action slots take no space when null.
    Column(
        modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, null, Modifier.size(56.dp), tint = MaterialTheme.colorScheme.primary)
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        subtitle?.let {
            Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
        }
        action?.invoke()
    }
}

@Composable
fun LoadingState(text: String) {
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Indeterminate spinner, since no progress value is known.
        CircularProgressIndicator()
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** Red "DIRECT" pill. */
@Composable
fun LiveBadge() {
    Text(
        tr("DIRECT"),
        color = Color.White,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.background(AppColors.Live, RoundedCornerShape(4.dp)).padding(horizontal = 6.dp, vertical = 2.dp),
    )
}

/**
 * Holds at most 64 bitmaps: LruCache's default entry size is 1, so the limit counts images, not
 * bytes.
 */
private val images = LruCache<String, Bitmap>(64)

/** Image loaded over HTTP (shared client, small memory cache); the icon while loading or on failure. */
@Composable
fun RemoteImage(
    url: String?,
    fallbackIcon: ImageVector,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
) {
    // The initial value comes straight from the cache, so a cached image draws on the first frame;
    // a new url restarts the loader with that url's cached value.
    val bitmap by produceState(url?.let { images.get(it) }, url) {
        // Nothing to fetch without a URL, or when the cache already supplied the bitmap.
        if (url == null || value != null) return@produceState
        // execute blocks, hence the IO dispatcher; only a decoded bitmap is put in the cache, so a
        // failed URL is tried again next time.
        value = withContext(Dispatchers.IO) {
            // Network errors, a non-2xx reply or bytes BitmapFactory cannot decode all end as
            // null, which keeps the fallback icon.
            runCatching {
                Http.client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (!response.isSuccessful) null
                    else response.body?.byteStream()?.use(BitmapFactory::decodeStream)
                }
            }.getOrNull()
        }?.also { images.put(url, it) }
    }
    Box(modifier, contentAlignment = Alignment.Center) {
        val image = bitmap
        // Until a bitmap arrives, or if none does, the fallback icon is drawn centered in the same
        // box.
        if (image != null) {
            Image(image.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = contentScale)
        } else {
            Icon(fallbackIcon, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
