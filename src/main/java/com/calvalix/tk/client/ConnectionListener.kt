package com.calvalix.tk.client

import com.calvalix.tk.protocol.IProto

/**
 * 连接状态变化监听器。
 */
interface ConnectionListener {
    /** 连接成功建立 */
    fun onConnected(conn: TcpConnection)

    /** 连接断开 */
    fun onDisconnected(conn: TcpConnection)

    /** 收到消息 */
    fun onProtoReceived(conn: TcpConnection, proto: IProto)

    /** 鉴权失败 */
    fun onAuthFailed(conn: TcpConnection, code: Byte, reason: String)
}
