package com.calvalix.tk

import android.content.ComponentName
import androidx.activity.ComponentActivity
import com.calvalix.tk.database.AppDatabase
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Makes the bare ComponentActivity the screens are shown in known to the package manager, then runs [compose]. */
fun bareActivity(compose: TestRule): RuleChain = RuleChain.outerRule(object : ExternalResource() {
    override fun before() {
        val app = RuntimeEnvironment.getApplication()
        AppDatabase.init(app)
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }
}).around(compose)
