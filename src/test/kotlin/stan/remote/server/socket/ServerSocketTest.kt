/*
 * Starts a real server on a free local port for each test, sends raw request bytes over a loopback
 * socket, and compares the whole reply text. Each exchange reads until the server closes the
 * connection, so these tests also check that one response ends the connection. The server is
 * stopped after every test.
 */
package stan.remote.server.socket

import java.net.InetAddress
import java.net.Socket
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import stan.remote.entity.Request
import stan.remote.entity.Response
import stan.remote.entity.Server
import stan.remote.entity.response

class ServerSocketTest {
    /**
     * Opening and closing a socket on port 0 yields a free port that serve then binds.
     */
    private val port = java.net.ServerSocket(0).use { it.localPort }
    /**
     * Kept nullable so the after-test hook stops whichever server was started, if any.
     */
    private var server: Server? = null

    private fun serve(mapper: (Request) -> Response) {
        server = serverSocket(port, mapper).apply { start() }
    }

    private fun exchange(request: String, body: ByteArray = byteArrayOf()): String =
        Socket(InetAddress.getLoopbackAddress(), port).use {
            // The request text and optional raw body go out as one write.
            it.getOutputStream().write(request.toByteArray() + body)
            // readBytes returns only at end of stream, so this waits for the server to close the
            // socket.
            it.getInputStream().readBytes().toString(Charsets.UTF_8)
        }

    @AfterTest
    fun stop() {
        server?.stop()
    }

    @Test
    fun servesGet() {
        serve { response(200, body = "path ${it.path} ${it.queryParameters}") }
        val answer = exchange("GET /hi?a=1 HTTP/1.1\r\nHost: localhost\r\n\r\n")
        // 14 is the byte length of "path /hi {a=1}", and 200 is sent as "Success" with a
        // text/plain type.
        assertEquals(
            "HTTP/1.1 200 Success\r\ncontent-type: text/plain\r\ncontent-length: 14\r\n\r\npath /hi {a=1}",
            answer
        )
    }

    @Test
    fun servesPostWithBody() {
        serve { response(200, body = it.toString()) }
        // "hi Zoë" is six chars but seven UTF-8 bytes, matching content-length 7.
        val answer = exchange("POST /notes HTTP/1.1\r\ncontent-type: text/plain\r\ncontent-length: 7\r\n\r\nhi Zoë")
        assertEquals(
            "Request{type=POST,path=/notes,headers={content-type=text/plain, content-length=7},body=\"hi Zoë\"," +
                "contentType={content-type=text/plain},contentLength=7}",
            answer.substringAfter("\r\n\r\n")
        )
        val png = "POST /png HTTP/1.1\r\ncontent-type: image/png\r\ncontent-length: 5\r\n\r\n"
        // The five bytes include values that are not valid UTF-8 alone, so only the end of the
        // decoded reply is compared.
        val binary = exchange(png, byteArrayOf(-1, 97, -128, 98, 99))
        assertTrue(binary.endsWith("contentType={content-type=image/png},contentLength=5}"))
    }

    @Test
    fun failuresAnswerWithDefaultErrorHook() {
        serve { if (it.path == "/boom") error("boom") else response(200, body = "ok") }
        // A mapper exception becomes a body of "error: ", the exception class and its message.
        assertEquals(
            "error: java.lang.IllegalStateException boom",
            exchange("GET /boom HTTP/1.1\r\nHost: localhost\r\n\r\n").substringAfter("\r\n\r\n")
        )
        // Without a content length, parsing fails before the mapper runs; the message is null
        // because the exception carries none.
        val badRequest = exchange("POST / HTTP/1.1\r\ncontent-type: text/plain\r\n\r\n")
        assertTrue(badRequest.startsWith("HTTP/1.1 500 Internal Server Error\r\n"))
        assertEquals("error: stan.remote.UnknownContentLengthException null", badRequest.substringAfter("\r\n\r\n"))
    }

    @Test
    fun bareResponseSendsItsHeadersAndEndsAfterBlankLine() {
        serve { response(404, mapOf("x-reason" to "gone")) }
        // With no body, the reply carries only the given header and no content type or length.
        assertEquals("HTTP/1.1 404 Not Found\r\nx-reason: gone\r\n\r\n", exchange("GET / HTTP/1.1\r\nHost: x\r\n\r\n"))
    }

    @Test
    fun stoppedPortTakesNewServer() {
        serve { response(200, body = "first") }
        exchange("GET / HTTP/1.1\r\nHost: x\r\n\r\n")
        // Stopping releases the port so a new server can bind it, and the reply must come from the
        // second mapper.
        server?.stop()
        serve { response(200, body = "second") }
        assertTrue(exchange("GET / HTTP/1.1\r\nHost: x\r\n\r\n").endsWith("second"))
    }
}
