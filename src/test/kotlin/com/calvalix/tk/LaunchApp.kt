/*
 * Launches MainActivity under Robolectric with native graphics against an already running server,
 * whose address comes from the server and tcp system properties. It then writes a PNG of the root
 * node and prints the semantics tree. The outer rule runs before the compose rule, so the database
 * and the stored server config exist before the activity starts.
 */
package com.calvalix.tk

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import com.calvalix.tk.database.AppDatabase
import com.calvalix.tk.storage.TokenStorage
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Not a test: launches MainActivity under Robolectric against a running stand-in server
 * (-Dserver=http://127.0.0.1:8080 -Dtcp=5100), saves a screenshot to target/ and prints the screen's text.
 * Kept out of the normal run by its name; see the README.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            AppDatabase.init(RuntimeEnvironment.getApplication())
            TokenStorage().saveServerConfig(
                System.getProperty("server", "http://127.0.0.1:8080"), "127.0.0.1",
                System.getProperty("tcp", "5100").toInt(),
            )
        }
    }).around(compose)

    @Test
    fun launch() {
        compose.waitForIdle()
        // After the one-second pause, a second idle wait lets work that began after the first idle
        // point show up in the capture.
        Thread.sleep(1000)
        compose.waitForIdle()
        val bitmap = compose.onRoot().captureToImage().asAndroidBitmap()
        val out = File("target/screenshots/launch.png")
        // mkdirs creates target/screenshots under the working directory when it is absent.
        out.parentFile.mkdirs()
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath}")
        println(compose.onRoot().printToString())
    }
}
