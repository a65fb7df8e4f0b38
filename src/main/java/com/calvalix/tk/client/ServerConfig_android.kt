package com.calvalix.tk.client

import com.calvalix.tk.app.BuildConfig

/**
 * Android 端默认服务端地址。
 */
fun getDefaultServerBaseUrl(): String = BuildConfig.SERVER_BASE_URL

/**
 * Same host as getDefaultServerBaseUrl, used for the TCP connection.
 */
fun getDefaultTcpHost(): String = BuildConfig.TCP_HOST

fun getDefaultTcpPort(): Int = BuildConfig.TCP_PORT

/**
 * Whether the advanced settings show; the Android build hides them.
 */
fun isShowAdvancedSettings(): Boolean = BuildConfig.SHOW_ADVANCED_SETTINGS
