/*
 * Draws a full-width row with the time of a message centred in small grey text, formatted by
 * formatMessageTimeShort. Whether the separator appears is decided where it is called.
 */
package com.calvalix.tk.ui.component.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calvalix.tk.ui.theme.extendedColors
import com.calvalix.tk.util.formatMessageTimeShort

/** The time centred between two messages far apart. */
@Composable
fun TimeSeparator(timestamp: Long) {
    // Vertical padding keeps the label clear of the bubbles above and below.
    Box(Modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
        Text(
            formatMessageTimeShort(timestamp),
            color = MaterialTheme.extendedColors.messageTimestamp,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
