/*
 * Theme choices: follow the system, or force light or dark.
 */
package com.calvalix.tk

enum class ThemeMode { SYSTEM, LIGHT, DARK }
