/*
 * Talks to the server over a plain socket in length-prefixed frames, with PacketType turning
 * packets into bytes in a Netty buffer. connect writes the auth frame from the caller's thread,
 * and then a daemon reader thread takes over and calls the listener for every event. Writes may
 * come from any thread. The closed flag decides whether the reader reports a disconnect, so a
 * requested close or a refused auth ends quietly.
 */
package com.calvalix.tk.client

import com.calvalix.tk.protocol.IProto
import com.calvalix.tk.protocol.PacketType
import com.calvalix.tk.protocol.payload.AckPayload
import com.calvalix.tk.protocol.payload.AuthPayload
import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

/**
 * One TCP connection. A frame is [4-byte length][PacketType.encode payload].
 * [connect] sends the auth packet; the first answer decides onConnected or onAuthFailed,
 * every later packet goes to onProtoReceived, and the end of the stream to onDisconnected.
 */
class TcpConnection(
    private val host: String,
    private val port: Int,
    private val listener: ConnectionListener,
) {
    private var socket: Socket? = null
    private var output: DataOutputStream? = null

    @Volatile
    var closed = false
        private set

    /** Opens the socket, sends [auth] and starts the reader thread; throws when the socket can't be opened. */
    fun connect(auth: AuthPayload) {
        val s = Socket()
        s.connect(InetSocketAddress(host, port), 10_000)
        // socket and output are set before the auth is sent, so that send can write it.
        socket = s
        output = DataOutputStream(s.getOutputStream())
        send(auth)
        // The reader starts after the auth is written, and every listener call runs on this
        // thread.
        Thread({ readLoop(DataInputStream(s.getInputStream())) }, "tcp-reader").apply { isDaemon = true }.start()
    }

    fun send(proto: IProto) {
        writeFrame(output ?: throw IOException("not connected"), proto)
    }

    /** Closes the socket; the reader then ends without calling onDisconnected. */
    fun close() {
        closed = true
        runCatching { socket?.close() }
    }

    private fun readLoop(input: DataInputStream) {
        var authed = false
        try {
            while (true) {
                // Packets that decode to null are skipped, and so is anything other than an ack
                // before auth.
                val proto = decodeFrame(readFrame(input)) ?: continue
                if (!authed) {
                    val ack = proto as? AckPayload ?: continue
                    if (ack.code == AuthPayload.OK) {
                        authed = true
                        listener.onConnected(this)
                    } else {
                        closed = true
                        listener.onAuthFailed(this, ack.code, ack.reason ?: "")
                        runCatching { socket?.close() }
                        // Returning here skips onDisconnected, so a refused auth is reported only
                        // once, through onAuthFailed.
                        return
                    }
                } else {
                    listener.onProtoReceived(this, proto)
                }
            }
        } catch (e: IOException) {
            // the stream ended or the socket was closed
        }
        runCatching { socket?.close() }
        // close sets closed before closing the socket, so a requested close ends here without
        // onDisconnected.
        if (!closed) {
            closed = true
            listener.onDisconnected(this)
        }
    }

    companion object {
        fun encodeFrame(proto: IProto): ByteArray {
            val buf = Unpooled.buffer()
            try {
                PacketType.encode(proto, buf)
                // The buffer is copied into an array, and finally releases it even if encoding
                // throws.
                return ByteArray(buf.readableBytes()).also { buf.readBytes(it) }
            } finally {
                buf.release()
            }
        }

        fun decodeFrame(bytes: ByteArray): IProto? {
            val buf: ByteBuf = Unpooled.wrappedBuffer(bytes)
            return PacketType.decode(buf)
        }

        /** Reads one frame's payload; throws EOFException at the end of the stream. */
        fun readFrame(input: DataInputStream): ByteArray {
            // The length is a big-endian int, as DataInputStream reads it.
            val len = input.readInt()
            return ByteArray(len).also { input.readFully(it) }
        }

        fun writeFrame(out: DataOutputStream, proto: IProto) {
            val bytes = encodeFrame(proto)
            // Locking on the stream keeps the length and bytes of frames from different threads
            // from interleaving.
            synchronized(out) {
                out.writeInt(bytes.size)
                out.write(bytes)
                out.flush()
            }
        }
    }
}
