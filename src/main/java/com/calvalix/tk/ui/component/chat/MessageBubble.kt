/*
 * Draws one chat message as a bubble, with a context menu and a status row, or as a bare centered
 * line for certain packet types. MessageBubble first asks isCenteredMessageType; centered messages
 * are handed straight to MessageContentRenderer with no bubble, menu or timestamp. Other messages
 * get an optional sender name, a colored Surface holding the same renderer, a row with time, edit
 * mark and MessageStatusIcon, and a DropdownMenu. The bubble and the menu share one remembered
 * showMenu flag: long press or a secondary-button press opens it, and every menu item closes it
 * before calling its callback.
 */
package com.calvalix.tk.ui.component.chat

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calvalix.tk.audio.VoicePlayer
import com.calvalix.tk.database.LocalMessage
import com.calvalix.tk.database.SendStatus
import com.calvalix.tk.protocol.PacketType
import com.calvalix.tk.protocol.payload.Message
import com.calvalix.tk.protocol.payload.ReplyBody
import com.calvalix.tk.protocol.payload.TextBody
import com.calvalix.tk.ui.theme.extendedColors
import com.calvalix.tk.util.copyToClipboard
import com.calvalix.tk.util.formatMessageTimeShort
import com.calvalix.tk.util.isSecondaryButtonPressed

/**
 * 某些 packetType 需要居中显示
 */
private fun isCenteredMessageType(msg: Message): Boolean {
    // Only REVOKE and codes 90 through 98 inclusive are drawn centered.
    val type = msg.packetType.code
    // The match is on the numeric code, so any PacketType whose code falls in the range is treated
    // the same way as REVOKE.
    return type == PacketType.REVOKE.code
            || type in 90..98

}

/**
 * 消息气泡
 *
 * 职责：
 * 1. 根据消息方向选择气泡颜色
 * 2. 管理上下文菜单和长按交互
 * 3. 委托 MessageContentRenderer 渲染消息内容
 *
 * @param localMsg 本地消息（含 sendStatus）
 * @param isSelf 是否自己发送的消息（决定气泡靠右/主色）
 * @param senderName 发送者名称
 * @param showSenderName 是否在气泡上方显示发送者名称
 * @param readSeq 对端已读水位线 seqNo。serverSeq <= readSeq → 已读（双勾）；> readSeq → 未读（单勾）
 * @param imageBaseUrl 图片端点基础 URL
 * @param onRevoke 撤回回调
 * @param onDelete 删除回调
 * @param onLinkClick 链接点击
 * @param onDoubleClick 双击回调
 * @param onFileClick 文件点击
 * @param voicePlayer 语音播放器
 * @param buildMessage 消息构造函数
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MessageBubble(
    localMsg: LocalMessage,
    senderName: String = "",
    isSelf: Boolean,
    showSenderName: Boolean,
    readSeq: Long,
    imageBaseUrl: String,
    onRevoke: () -> Unit,
    onDelete: () -> Unit = {},
    onForward: () -> Unit = {},
    onReply: () -> Unit = {},
    onMultiSelect: () -> Unit = {},
    onEdit: () -> Unit = {},
    onRetry: (() -> Unit)? = null,
    onLinkClick: ((String) -> Unit)? = null,
    onDoubleClick: (() -> Unit)? = null,
    onFileClick: ((String) -> Unit)? = null,
    voicePlayer: VoicePlayer,
    buildMessage: ((String) -> Message)? = null,
) {
    // The message is read once here, and the centered branch, the bubble, the status row and the
    // menu all use this value.
    val message = localMsg.message
    // 居中消息：无气泡、无菜单、无状态行
    if(isCenteredMessageType(message)) {
        // All click callbacks are passed as null, so links, double taps and file taps do nothing
        // on centered messages. The voice player and message builder are still forwarded.
        MessageContentRenderer(message = message,
            isSelf = isSelf,
            imageBaseUrl = imageBaseUrl,
            onLinkClick = null,
            onDoubleClick = null,
            onFileClick = null,
            voicePlayer = voicePlayer,
            buildMessage = buildMessage
        )
        // Returning here skips the bubble, the status row and the DropdownMenu, so centered
        // messages cannot open any context menu.
        return
    }
    // This is the only menu state. It survives recomposition through remember but starts false
    // again whenever this bubble leaves and re-enters composition.
    var showMenu by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = if (isSelf) Alignment.End else Alignment.Start
    ) {
        // 发送者名称显示在气泡上方（仅对方消息）
        if (showSenderName && !isSelf && senderName.isNotEmpty()) {
            // The sender name needs all three conditions: showSenderName is set, the message is
            // from the peer, and the string is non-empty.
            Text(
                text = senderName,
                modifier = Modifier.padding(start = 4.dp, bottom = 2.dp),
                color = MaterialTheme.extendedColors.messageTimestamp,
                style = MaterialTheme.typography.labelSmall
            )
        }

        // Own messages use the primary color and peer messages use surfaceVariant. The text colors
        // chosen inside MessageContentRenderer need to contrast with these.
        val bubbleColor = if (isSelf) {
            MaterialTheme.colorScheme.primary
        } else {
            MaterialTheme.colorScheme.surfaceVariant
        }

        // 长按 + 右键菜单（桌面）
        Surface(
            modifier = Modifier
                .widthIn(max = 280.dp)
                .combinedClickable(
                    onClick = {},
                    onLongClick = { showMenu = true }
                )
                .pointerInput(Unit) {
                    // The loop runs for as long as the pointer input scope lives. The Unit key
                    // means recomposition does not restart it.
                    awaitPointerEventScope {
                        while (true) {
                            val event = awaitPointerEvent()
                            // Only a press with the secondary button opens the menu here, which
                            // covers right-click on desktop. The event is not consumed, and
                            // primary presses are left to combinedClickable.
                            if (event.type == PointerEventType.Press &&
                                isSecondaryButtonPressed(event)
                            ) {
                                showMenu = true
                            }
                        }
                    }
                },
            shape = MaterialTheme.shapes.medium,
            color = bubbleColor
        ) {
            // Unlike the centered path, the bubble forwards the caller's link, double-click and
            // file callbacks, so any of them may still be null.
            MessageContentRenderer(
                message = message,
                isSelf = isSelf,
                imageBaseUrl = imageBaseUrl,
                onLinkClick = onLinkClick,
                onDoubleClick = onDoubleClick,
                onFileClick = onFileClick,
                voicePlayer = voicePlayer,
                buildMessage = buildMessage,
            )
        }

        // 时间戳 + 编辑标记 + 消息状态
        Row(
            modifier = Modifier.padding(start = 4.dp, top = 1.dp),
            horizontalArrangement = if (isSelf) Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // This always shows message.timestamp in short form. It is independent of the
            // senderName parameter, which is drawn above the bubble.
            val timestampText = formatMessageTimeShort(message.timestamp)
            // The timestamp sits at 60% alpha and 10sp, which keeps it visually below the message
            // body.
            Text(
                text = timestampText,
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                style = MaterialTheme.typography.labelSmall.copy(
                    fontSize = 10.sp
                )
            )
            // The edit mark depends only on a flag inside message.flags, not on the send status,
            // so it shows on both own and peer messages.
            if (Message.isEdited(message.flags)) {
                Spacer(Modifier.width(3.dp))
                Text(
                    text = "edited",
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f),
                    style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.sp)
                )
            }
            // Status ticks appear only on own messages, because readSeq is the peer's read
            // watermark and says nothing about messages the peer sent.
            if (isSelf) {
                Spacer(Modifier.width(2.dp))
                MessageStatusIcon(
                    status = localMsg.sendStatus,
                    serverSeq = message.serverSeq,
                    readSeq = readSeq,
                    onRetry = onRetry
                )
            }
        }
    }

    // The menu is always composed and only its visibility follows showMenu. Dismissing it by
    // tapping outside also clears the flag.
    DropdownMenu(
        expanded = showMenu,
        onDismissRequest = { showMenu = false }
    ) {
        // 复制：纯文本或带引用文本时可用
        val packetType = message.packetType.code
        // Copy appears only for TEXT and REPLY. A body that is neither TextBody nor
        // ReplyBody would copy an empty string.
        if (packetType == PacketType.TEXT.code ||
            packetType == PacketType.REPLY.code
        ) {
            // Copy reads the text from the body's runtime type rather than from packetType. A
            // REPLY copies only its own text, not the quoted message.
            DropdownMenuItem(
                text = { Text("复制") },
                onClick = {
                    showMenu = false
                    val text = when (val body = message.body) {
                        is TextBody -> body.text
                        is ReplyBody -> body.text
                        else -> ""
                    }
                    copyToClipboard(text)
                }
            )
        }
        // 回复：所有消息均可回复
        DropdownMenuItem(
            text = { Text("回复") },
            onClick = {
                showMenu = false
                onReply()
            }
        )
        // 转发：所有消息类型均可转发
        DropdownMenuItem(
            text = { Text("转发") },
            onClick = {
                showMenu = false
                onForward()
            }
        )
        // 多选：进入多选模式
        DropdownMenuItem(
            text = { Text("多选") },
            onClick = {
                showMenu = false
                onMultiSelect()
            }
        )
        // 仅自己发送的消息可修改/撤回
        if (isSelf) {
            // Edit is offered only for TEXT. Revoke is offered for every own message,
            // whatever its type.
            if (packetType == PacketType.TEXT.code) {
                // Edit is not shown for REPLY or other types, even though they are the user's own
                // messages.
                DropdownMenuItem(
                    text = { Text("修改") },
                    onClick = {
                        showMenu = false
                        onEdit()
                    }
                )
            }
            // Revoke is shown for every own message whatever its send status, so FAILED and
            // SENDING messages also offer it.
            DropdownMenuItem(
                text = { Text("撤回") },
                onClick = {
                    showMenu = false
                    onRevoke()
                }
            )
        }
        // 删除：所有消息均可删除
        DropdownMenuItem(
            text = { Text("删除") },
            onClick = {
                showMenu = false
                onDelete()
            }
        )
    }
}

/**
 * 消息发送状态图标（单勾/双勾/失败）
 *
 * - SENDING: 钟
 * - FAILED: 感叹号，点击重试
 * - SENT+serverSeq<=readSeq: 双勾
 * - SENT+serverSeq>readSeq: 单勾
 * - 颜色：serverSeq<=0 或 serverSeq>readSeq 为灰色，否则为链接色
 */
@Composable
private fun MessageStatusIcon(
    status: SendStatus,
    serverSeq: Long,
    readSeq: Long,
    onRetry: (() -> Unit)? = null
) {
    // The same 12dp size is used by all three status branches, so the row height stays the same as
    // the status changes.
    val iconSize = 12.dp
    when (status) {
        SendStatus.SENDING -> {
            Icon(
                imageVector = Icons.Default.Schedule,
                contentDescription = "Sending",
                modifier = Modifier.size(iconSize),
                tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
            )
        }
        // The "!" is tappable only when onRetry is given. Without it the mark is shown but does
        // nothing.
        SendStatus.FAILED -> {
            Text(
                text = "!",
                modifier = Modifier
                    .size(iconSize)
                    .then(if (onRetry != null) Modifier.combinedClickable(onClick = onRetry) else Modifier),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelSmall.copy(fontSize = 11.sp)
            )
        }
        SendStatus.SENT -> {
            // For example, with serverSeq 42 and readSeq 40 the tint is grey and a single check is
            // drawn. With readSeq 45 the tint is the link color and a double check is drawn. The
            // first branch turns the tint grey whenever serverSeq is zero or negative, whatever
            // readSeq is.
            val tint = when {
                serverSeq <= 0 -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
                serverSeq > readSeq -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
                else -> MaterialTheme.extendedColors.messageLink
            }
            // 双勾（已读）vs 单勾（未读）
            if (serverSeq <= readSeq) {
                Icon(Icons.Default.DoneAll, "Read", Modifier.size(iconSize), tint = tint)
            } else {
                Icon(Icons.Default.Check, "Sent", Modifier.size(iconSize), tint = tint)
            }
        }
    }
}
