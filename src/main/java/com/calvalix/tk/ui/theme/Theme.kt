/*
 * Supplies the Material colour scheme and a second set of colours that Material has no slot for,
 * and one dark flag picks both. The wrapper provides the matching extended set through a
 * composition local and then opens MaterialTheme inside it. Because of that order, reading
 * extendedColors anywhere under the content gets the set that fits the chosen scheme.
 */
package com.calvalix.tk.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color

/** Colours Material has no slot for. */
data class ExtendedColors(val messageTimestamp: Color, val messageLink: Color)

private val LightExtended = ExtendedColors(messageTimestamp = Color(0xFF7A7A7A), messageLink = Color(0xFF1565C0))
private val DarkExtended = ExtendedColors(messageTimestamp = Color(0xFFA0A0A0), messageLink = Color(0xFF90CAF9))

/**
 * The light set is the default, so a read outside any provider still gets a value. Being a static
 * local, a change of the provided set recomposes the whole content below the provider instead of
 * tracking single reads.
 */
private val LocalExtendedColors = staticCompositionLocalOf { LightExtended }

val MaterialTheme.extendedColors: ExtendedColors
    @Composable @ReadOnlyComposable get() = LocalExtendedColors.current

@Composable
fun TeamTalkTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalExtendedColors provides if (darkTheme) DarkExtended else LightExtended) {
        MaterialTheme(colorScheme = if (darkTheme) darkColorScheme() else lightColorScheme()) {
            Surface(content = content)
        }
    }
}
