package com.calvalix.tk.client

/**
 * 服务端配置。
 *
 * 默认值由平台实现的 getDefaultServerBaseUrl、getDefaultTcpHost、getDefaultTcpPort 提供。
 */
data class ServerConfig(
    val baseUrl: String = getDefaultServerBaseUrl(),
    val tcpHost: String = getDefaultTcpHost(),
    val tcpPort: Int = getDefaultTcpPort()
)
