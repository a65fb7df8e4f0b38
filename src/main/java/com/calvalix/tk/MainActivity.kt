/*
 * Starts the Compose app and catches join links, both from the launching intent and from later
 * intents, parking their token in pendingInviteToken for the UI. A separate helper asks Android to
 * exempt the app from battery optimization.
 */
package com.calvalix.tk

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import com.calvalix.tk.database.AppDatabase
import com.calvalix.tk.util.AppLog

/** The token of an invite link (teamtalk://join/<token>) the app was opened with, until MainAppContent takes it. */
val pendingInviteToken = mutableStateOf<String?>(null)

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent, so it happens before App is first composed.
        AppDatabase.init(this)
        takeInviteLink(intent)
        setContent { App() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A join link that arrives while the activity runs overwrites any token not yet taken.
        takeInviteLink(intent)
    }

    private fun takeInviteLink(intent: Intent?) {
        val data = intent?.data ?: return
        if (data.scheme == "teamtalk" && data.host == "join") {
            data.lastPathSegment?.let { pendingInviteToken.value = it }
        }
    }
}

/** Asks Android to exempt the app from battery optimization, so the TCP connection stays up. */
fun requestBatteryOptimizationWhitelist(context: Context) {
    val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    // An app that is already exempt returns here, so calling this at each login shows no prompt.
    if (powerManager.isIgnoringBatteryOptimizations(context.packageName)) return
    // NEW_TASK lets startActivity work from a context that is not an Activity.
    val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}"))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        AppLog.w("App", "battery optimization settings not available", e)
    }
}
