/*
 * Answers HTTP over plain sockets. Each accepted connection is read in ISO-8859-1, parsed into a
 * Request and passed to the mapper, and the result is written back as a status line, headers and
 * body. Errors while parsing or mapping become the default error response, so the client still
 * gets an answer. start must run before stop, and one background thread serves connections one at
 * a time.
 */
package stan.remote.server.socket

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.Socket
import kotlin.concurrent.thread

import stan.remote.entity.ContentType
import stan.remote.entity.Request
import stan.remote.entity.Response
import stan.remote.entity.ResponseWithBody
import stan.remote.entity.Server
import stan.remote.entity.content
import stan.remote.server.DEFAULT_CODE_DESCRIPTION_HOOK
import stan.remote.server.DEFAULT_ERROR_HOOK
import stan.remote.server.getRequest

private fun send(socket: Socket, response: Response) {
    // The status line always says HTTP/1.1, so code 404 gives "HTTP/1.1 404 Not Found".
    var data = "HTTP/1.1 ${response.code} ${DEFAULT_CODE_DESCRIPTION_HOOK(response.code)}\r\n"
    if (response is ResponseWithBody) {
        val content = response.content
        data += "${ContentType.HEADER_TYPE}: ${content.type.value}\r\n"
        data += "${ContentType.HEADER_LENGTH}: ${content.length}\r\n"
    }
    response.headers.forEach { (key, value) -> data += "$key: $value\r\n" }
    // The empty line ends the header block; the body bytes follow it unchanged.
    data += "\r\n"
    val out = socket.getOutputStream()
    out.write(data.toByteArray())
    out.flush()
    if (response is ResponseWithBody) {
        out.write(response.body)
    }
    out.flush()
}

internal fun onSocketAccept(socket: Socket, mapper: (Request) -> Response) {
    // Any Throwable, mapper errors included, is turned into the error hook's 500 response.
    val response = try {
        mapper(getRequest(BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.ISO_8859_1))))
    } catch (e: Throwable) {
        DEFAULT_ERROR_HOOK(e)
    }
    send(socket, response)
}

fun serverSocket(port: Int, mapper: (Request) -> Response): Server = SocketServer(port, mapper)

/**
 * start opens the port and returns; a background thread answers one connection after another
 * until stop closes the port.
 */
internal class SocketServer(
    private val port: Int,
    private val mapper: (Request) -> Response,
) : Server {
    private var serverSocket: java.net.ServerSocket? = null
    private var acceptThread: Thread? = null

    override fun start() {
        val serverSocket = java.net.ServerSocket(port)
        this.serverSocket = serverSocket
        acceptThread = thread {
            while (!serverSocket.isClosed) {
                try {
                    // use closes the client socket after each answer, so each connection carries
                    // one request.
                    serverSocket.accept().use { onSocketAccept(it, mapper) }
                } catch (e: IOException) {
                    // stop() closed the port, or the client went away while being answered.
                }
            }
        }
    }

    override fun stop() {
        serverSocket?.close()
        // The port is let go only when the thread blocked in accept has left it.
        acceptThread?.join()
    }
}
