/*
 * Provides shared Compose pieces: turning server paths into full URLs, loading images from a URL,
 * a letter avatar, a confirm dialog and a system file picker. buildAvatarUrl and rememberUrlBitmap
 * work as a pair, since the first makes the URL the second fetches. Avatar shows the fetched
 * bitmap and falls back to the name's first letter while there is no bitmap.
 */
package com.calvalix.tk.ui.component

import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.calvalix.tk.util.AppLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URL

/** The full URL of a server path; an empty path stays empty and a full URL is kept. */
fun buildAvatarUrl(baseUrl: String, path: String): String = when {
    // An empty path maps to "", which rememberUrlBitmap treats as nothing to load.
    path.isEmpty() -> ""
    path.startsWith("http://") || path.startsWith("https://") -> path
    else -> baseUrl.trimEnd('/') + "/" + path.trimStart('/')
}

/** Fetches and decodes an image from the server; null while loading, for an empty url, or on failure. */
@Composable
fun rememberUrlBitmap(url: String): ImageBitmap? {
    // Keyed on url, so a new url restarts the load.
    val bitmap by produceState<ImageBitmap?>(null, url) {
        // Starts no request for an empty url.
        if (url.isEmpty()) return@produceState
        // The network read and the bitmap decode run off the main thread.
        value = withContext(Dispatchers.IO) {
            try {
                // Reads the whole response into memory before decoding.
                val bytes = URL(url).openStream().use { it.readBytes() }
                // decodeByteArray returns null for bytes it cannot decode, so a non-image response
                // also ends as null.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            } catch (e: Exception) {
                // Any failure is logged and yields null, so callers fall back to their
                // placeholder.
                AppLog.w("Image", "load $url failed", e)
                null
            }
        }
    }
    return bitmap
}

/** The picture at url, or the name's first letter on a coloured square. */
@Composable
fun Avatar(url: String, name: String, isGroup: Boolean = false, size: Dp = 40.dp, modifier: Modifier = Modifier) {
    val bitmap = rememberUrlBitmap(url)
    Surface(
        modifier = modifier.size(size),
        shape = MaterialTheme.shapes.small,
        color = if (isGroup) MaterialTheme.colorScheme.tertiaryContainer else MaterialTheme.colorScheme.primaryContainer,
    ) {
        // The letter shows while loading and after any failure. An empty name gives an empty
        // letter.
        if (bitmap != null) {
            Image(bitmap, contentDescription = name, contentScale = ContentScale.Crop)
        } else {
            Box(contentAlignment = Alignment.Center) {
                // take(1) keeps at most one character, so "alice" shows "A".
                Text(name.take(1).uppercase(), style = MaterialTheme.typography.titleMedium)
            }
        }
    }
}

/**
 * A two-button dialog with the confirm text in the error colour. It does not hide itself, so the
 * caller must stop showing it in onConfirm and onDismiss.
 */
@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    confirmText: String = "OK",
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    dismissText: String = "Cancel",
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmText, color = MaterialTheme.colorScheme.error) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(dismissText) } },
        title = { Text(title) },
        text = { Text(message) },
    )
}

/**
 * Opens Android's content picker; the chosen file's bytes and name reach onPicked.
 * Returns the function that opens the picker.
 */
@Composable
fun rememberFilePicker(mimeType: String = "*/*", onPicked: (ByteArray, String) -> Unit): () -> Unit {
    val context = LocalContext.current
    // GetContent gives a null uri when the user backs out, and then nothing is reported.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        val resolver = context.contentResolver
        // Reads the display name from the content provider, then falls back to the uri's last path
        // segment and finally to "file".
        val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: uri.lastPathSegment ?: "file"
        // Loads the whole file into memory. If the stream cannot be opened, onPicked is not
        // called.
        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: return@rememberLauncherForActivityResult
        onPicked(bytes, name)
    }
    return { launcher.launch(mimeType) }
}
