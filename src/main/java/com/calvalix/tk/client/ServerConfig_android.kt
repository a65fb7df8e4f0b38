package com.calvalix.tk.client

/**
 * Android 端默认服务端地址。
 */
fun getDefaultServerBaseUrl(): String = "http://203.0.113.10"

/**
 * Same host as getDefaultServerBaseUrl, used for the TCP connection.
 */
fun getDefaultTcpHost(): String = "203.0.113.10"

fun getDefaultTcpPort(): Int = 5100

/**
 * Android always hides advanced settings.
 */
fun isShowAdvancedSettings(): Boolean = false
