/*
 * Draws the inside of one chat bubble according to the kind of message body. Revoked messages and
 * packet codes 90 to 98 return early as a centred grey line with no bubble padding. Every other
 * message goes through one `when` on the body class. Media paths go through buildAvatarUrl with
 * imageBaseUrl before loading or being passed to onLinkClick. Voice playback state comes from the
 * shared VoicePlayer, so only the bubble whose url matches playingUrl shows the stop icon.
 */
package com.calvalix.tk.ui.component.chat

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.calvalix.tk.audio.VoicePlayer
import com.calvalix.tk.database.LocalCache
import com.calvalix.tk.protocol.PacketType
import com.calvalix.tk.protocol.payload.CardBody
import com.calvalix.tk.protocol.payload.FileBody
import com.calvalix.tk.protocol.payload.ImageBody
import com.calvalix.tk.protocol.payload.LocationBody
import com.calvalix.tk.protocol.payload.Message
import com.calvalix.tk.protocol.payload.ReplyBody
import com.calvalix.tk.protocol.payload.RichBody
import com.calvalix.tk.protocol.payload.TextBody
import com.calvalix.tk.protocol.payload.VideoBody
import com.calvalix.tk.protocol.payload.VoiceBody
import com.calvalix.tk.ui.component.buildAvatarUrl
import com.calvalix.tk.ui.component.rememberUrlBitmap
import com.calvalix.tk.ui.theme.extendedColors

/**
 * The content of one message by its body kind. onLinkClick gets the full URL of a tapped image,
 * video or link; onFileClick the server path of a tapped file; buildMessage looks up a quoted
 * message by its id.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MessageContentRenderer(
    message: Message,
    isSelf: Boolean,
    imageBaseUrl: String,
    onLinkClick: ((String) -> Unit)?,
    onDoubleClick: (() -> Unit)?,
    onFileClick: ((String) -> Unit)?,
    voicePlayer: VoicePlayer,
    buildMessage: ((String) -> Message)?,
) {
    val code = message.packetType.code
    // Codes 90 to 98 are not given a meaning here; they only share this centred style, with their
    // text taken from LocalCache.previewOf.
    if (code == PacketType.REVOKE.code || code in 90..98) {
        Box(Modifier.fillMaxWidth().padding(vertical = 4.dp), contentAlignment = Alignment.Center) {
            Text(
                if (code == PacketType.REVOKE.code) "消息已撤回" else LocalCache.previewOf(message.body),
                color = MaterialTheme.extendedColors.messageTimestamp,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        return
    }
    // Text colour depends on which side the bubble is on, so it contrasts with that bubble's
    // background.
    val color = if (isSelf) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant
    val modifier = Modifier
        .padding(horizontal = 10.dp, vertical = 6.dp)
        .then(if (onDoubleClick != null) Modifier.combinedClickable(onClick = {}, onDoubleClick = onDoubleClick) else Modifier)
    Column(modifier) {
        when (val body = message.body) {
            is TextBody -> Text(body.text, color = color)
            is ReplyBody -> {
                // runCatching swallows any exception from buildMessage, so a missing quoted
                // message shows "…" instead of crashing the list.
                val quoted = runCatching { buildMessage?.invoke(body.replyToMsgId) }.getOrNull()
                Surface(color = Color.Black.copy(alpha = 0.08f), shape = MaterialTheme.shapes.small) {
                    // The quote shows the quoted sender's name and a preview of the quoted body.
                    Text(
                        body.replyToName + ": " + (quoted?.let { LocalCache.previewOf(it.body) } ?: "…"),
                        modifier = Modifier.padding(6.dp),
                        color = color.copy(alpha = 0.7f),
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 2,
                    )
                }
                // Separates the quote from the reply text.
                Spacer(Modifier.size(4.dp))
                Text(body.text, color = color)
            }
            is ImageBody -> {
                // Builds the full URL once; the same value is both loaded and handed to
                // onLinkClick.
                val url = buildAvatarUrl(imageBaseUrl, body.url)
                val bitmap = rememberUrlBitmap(url)
                val click = Modifier.combinedClickable(onClick = { onLinkClick?.invoke(url) })
                // A text placeholder shows until the bitmap arrives or when loading fails, and it
                // can still be tapped.
                if (bitmap != null) {
                    // widthIn caps the image at 220dp wide.
                    Image(bitmap, "图片", click.widthIn(max = 220.dp))
                } else {
                    Text("[图片]", click, color = color)
                }
            }
            is FileBody -> Row(
                Modifier.combinedClickable(onClick = { onFileClick?.invoke(body.url) }),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The tap hands onFileClick body.url as it came, a server path, unlike images,
                // which pass the full URL.
                Icon(Icons.Default.AttachFile, "文件", tint = color)
                Spacer(Modifier.width(6.dp))
                Column {
                    Text(body.fileName, color = color)
                    // The size comes from formatSize, for example "1.5 KB".
                    Text(formatSize(body.size) + " · 下载", color = color.copy(alpha = 0.7f), style = MaterialTheme.typography.labelSmall)
                }
            }
            is VoiceBody -> {
                val url = buildAvatarUrl(imageBaseUrl, body.url)
                // Collecting playingUrl recomposes this bubble whenever playback starts, stops or
                // moves to another url.
                val playing by voicePlayer.playingUrl.collectAsState()
                // Tapping toggles playback of this url in the shared player.
                Row(
                    Modifier.combinedClickable(onClick = { voicePlayer.toggle(url) }),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(if (playing == url) Icons.Default.Stop else Icons.Default.PlayArrow, "语音", tint = color)
                    // duration is printed with a trailing double quote.
                    Text("${body.duration}\"", color = color)
                }
            }
            is VideoBody -> {
                val url = buildAvatarUrl(imageBaseUrl, body.url)
                // A null coverUrl becomes "", which buildAvatarUrl keeps empty, so no cover is
                // fetched.
                val cover = rememberUrlBitmap(buildAvatarUrl(imageBaseUrl, body.coverUrl ?: ""))
                // Box draws its children in order, so the play label sits on top of the cover when
                // there is one.
                Box(Modifier.combinedClickable(onClick = { onLinkClick?.invoke(url) }), contentAlignment = Alignment.Center) {
                    if (cover != null) Image(cover, "视频", Modifier.widthIn(max = 220.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.PlayArrow, "视频", tint = color)
                        Text("[视频] ${body.duration}s", color = color)
                    }
                }
            }
            is LocationBody -> Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.LocationOn, "位置", tint = color)
                Column {
                    // A missing title falls back to a placeholder, and a missing address to
                    // "latitude, longitude".
                    Text(body.title ?: "[位置]", color = color)
                    Text(body.address ?: "${body.latitude}, ${body.longitude}", color = color.copy(alpha = 0.7f), style = MaterialTheme.typography.labelSmall)
                }
            }
            is CardBody -> Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Person, "名片", tint = color)
                Spacer(Modifier.width(6.dp))
                Column {
                    // Shows the card's name over a fixed label.
                    Text(body.name, color = color)
                    Text("个人名片", color = color.copy(alpha = 0.7f), style = MaterialTheme.typography.labelSmall)
                }
            }
            is RichBody -> {
                // Link segments get this colour and an underline.
                val link = MaterialTheme.extendedColors.messageLink
                val text = buildAnnotatedString {
                    body.segments.forEach { seg ->
                        if (seg.href != null) {
                            // A link segment without text shows its href instead.
                            withStyle(SpanStyle(color = link, textDecoration = TextDecoration.Underline)) { append(seg.text ?: seg.href) }
                        } else {
                            // A plain segment with null text adds nothing.
                            append(seg.text ?: "")
                        }
                    }
                }
                // Only the first link is used: a tap anywhere on the text opens it, and later
                // links in the same message cannot be opened.
                val href = body.segments.firstOrNull { it.href != null }?.href
                // Without any link the text has no click handler.
                Text(
                    text,
                    if (href != null) Modifier.combinedClickable(onClick = { onLinkClick?.invoke(href) }) else Modifier,
                    color = color,
                )
            }
            else -> Text(LocalCache.previewOf(body), color = color)
        }
    }
}

/**
 * Uses 1024-based units with one decimal place. For example, 500 gives "500 B", 1536 gives "1.5
 * KB" and 1048576 gives "1.0 MB".
 */
private fun formatSize(size: Long): String = when {
    size >= 1024 * 1024 -> "%.1f MB".format(size / 1024.0 / 1024.0)
    size >= 1024 -> "%.1f KB".format(size / 1024.0)
    else -> "$size B"
}
