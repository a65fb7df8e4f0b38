/*
 * Small helpers for the chat screens: a clipboard copy through the application context, short
 * message timestamps, the gap rule for time separators, and a check for the secondary pointer
 * button.
 */
package com.calvalix.tk.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.isSecondaryPressed
import com.calvalix.tk.database.AppDatabase
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Puts the text on the system clipboard. */
fun copyToClipboard(text: String) {
    val clipboard = AppDatabase.appContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("message", text))
}

/** HH:mm today, MM-dd HH:mm this year, else yyyy-MM-dd. */
fun formatMessageTimeShort(timestamp: Long): String {
    // A zero or negative timestamp means no time is known, so an empty label is shown instead of a
    // 1970 date.
    if (timestamp <= 0) return ""
    val now = Calendar.getInstance()
    val then = Calendar.getInstance().apply { timeInMillis = timestamp }
    // The year is compared first, so the same day of year in another year still gets the full
    // date. For example, this morning gives HH:mm, yesterday gives MM-dd HH:mm, and last December
    // seen in January gives yyyy-MM-dd.
    val pattern = when {
        now.get(Calendar.YEAR) != then.get(Calendar.YEAR) -> "yyyy-MM-dd"
        now.get(Calendar.DAY_OF_YEAR) != then.get(Calendar.DAY_OF_YEAR) -> "MM-dd HH:mm"
        else -> "HH:mm"
    }
    return SimpleDateFormat(pattern, Locale.getDefault()).format(Date(timestamp))
}

/** A separator goes between two messages more than five minutes apart. */
fun shouldShowTimeSeparator(previous: Long, current: Long): Boolean = current - previous > 5 * 60 * 1000

fun isSecondaryButtonPressed(event: PointerEvent): Boolean = event.buttons.isSecondaryPressed
