/*
 * Wraps one MediaPlayer that streams a voice message by URL. Starting another URL first stops and
 * releases the current player, and completion or an error resets playingUrl to null.
 */
package com.calvalix.tk.audio

import android.media.MediaPlayer
import com.calvalix.tk.util.AppLog
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Plays one voice message at a time; playingUrl is the one playing, or null. */
class VoicePlayer {
    private var player: MediaPlayer? = null
    private val _playingUrl = MutableStateFlow<String?>(null)
    val playingUrl: StateFlow<String?> = _playingUrl

    /** Starts url, or stops it when it is the one playing. */
    fun toggle(url: String) {
        if (_playingUrl.value == url) stop() else play(url)
    }

    fun play(url: String) {
        stop()
        try {
            player = MediaPlayer().apply {
                setDataSource(url)
                setOnPreparedListener { it.start() }
                setOnCompletionListener { this@VoicePlayer.stop() }
                prepareAsync()
            }
            // This is set once preparation has begun and before audio starts, so observers see the
            // new URL at once.
            _playingUrl.value = url
        } catch (e: Exception) {
            AppLog.w("Voice", "play $url failed", e)
            stop()
        }
    }

    fun stop() {
        // MediaPlayer.stop can throw in some player states, so it is guarded, while release always
        // runs.
        player?.let { runCatching { it.stop() }; it.release() }
        player = null
        _playingUrl.value = null
    }
}
