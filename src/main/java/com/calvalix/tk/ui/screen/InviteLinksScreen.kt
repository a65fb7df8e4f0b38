/*
 * Lets a user create invite links for one chat and lists the chat's existing links. Every server
 * call goes through the local run helper, which performs the action, reloads the whole list and
 * then clears or sets the error text. The list therefore always comes from the server, never from
 * local edits. The three form text states feed the create request and are reset only after it
 * succeeds. Tapping a listed link copies its join URL.
 */
package com.calvalix.tk.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.calvalix.tk.dto.CreateInviteLinkRequest
import com.calvalix.tk.dto.InviteLinkDto
import com.calvalix.tk.repository.ChannelRepository
import com.calvalix.tk.util.copyToClipboard
import com.calvalix.tk.util.formatMessageTimeShort
import kotlinx.coroutines.launch

/** Creates invite links (name, max uses, expiry) and lists the group's links; tapping one copies it. */
@Composable
fun InviteLinksScreen(
    chatId: String,
    channelRepo: ChannelRepository,
    onBack: () -> Unit,
) {
    var links by remember { mutableStateOf<List<InviteLinkDto>>(emptyList()) }
    var name by remember { mutableStateOf("") }
    var maxUses by remember { mutableStateOf("") }
    var expiryHours by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // Launches the action in the screen's scope and refetches the links only if the action returns
    // without throwing. A failure in either the action or the reload keeps the old list and shows
    // the exception's message, or "Failed" if it has none.
    fun run(action: suspend () -> Unit) {
        scope.launch {
            try {
                action()
                links = channelRepo.getInviteLinks(chatId)
                error = ""
            } catch (e: Exception) {
                error = e.message ?: "Failed"
            }
        }
    }
    // An empty action turns run into a plain load, rerun whenever chatId changes.
    LaunchedEffect(chatId) { run {} }

    Scaffold(topBar = {
        TopAppBar(title = { Text("Invite Links") }, navigationIcon = { IconButton(onClick = onBack) { Text("←") } })
    }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            Column(Modifier.padding(16.dp)) {
                OutlinedTextField(name, { name = it }, label = { Text("Link Name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                // Non-digit characters are dropped whether typed or pasted, so "1a2" becomes "12";
                // the number keyboard alone would not stop pasted text.
                OutlinedTextField(
                    maxUses, { maxUses = it.filter(Char::isDigit) }, label = { Text("Max Uses (empty = unlimited)") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    expiryHours, { expiryHours = it.filter(Char::isDigit) }, label = { Text("Expires in Hours (empty = never)") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), modifier = Modifier.fillMaxWidth(),
                )
                if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error)
                Button(onClick = {
                    run {
                        // A blank name becomes null. An empty max-uses field, or a digit string
                        // too large for Int, also gives null. Expiry hours are turned into
                        // seconds, so 24 becomes 86400, and an empty field gives null.
                        channelRepo.createInviteLink(chatId, CreateInviteLinkRequest(
                            name.trim().ifEmpty { null }, maxUses.toIntOrNull(), expiryHours.toLongOrNull()?.let { it * 3600 },
                        ))
                        // Clearing happens inside the action, after the request returns, so a
                        // failed create leaves the inputs in place for another try.
                        name = ""; maxUses = ""; expiryHours = ""
                    }
                }, modifier = Modifier.fillMaxWidth()) { Text("Create Link") }
            }
            HorizontalDivider()
            LazyColumn {
                // Tokens are the list keys, so each must be unique within the list.
                items(links, key = { it.token }) { link ->
                    val uses = if (link.maxUses > 0) "${link.useCount}/${link.maxUses}" else "${link.useCount}/∞"
                    val url = "teamtalk://join/${link.token}"
                    val expiry = link.expiresAt?.let { "expires ${formatMessageTimeShort(it)}" } ?: "never expires"
                    ListItem(
                        headlineContent = { Text(link.name.ifEmpty { "Invite Link" }) },
                        supportingContent = { Text("$url\nUses $uses · $expiry") },
                        modifier = Modifier.clickable { copyToClipboard(url) },
                    )
                }
            }
        }
    }
}
