/*
 * Reads one HTTP-style request from a socket, passes it to a caller-supplied mapper and writes the
 * resulting response back. processRequest drives this: getRequest parses the request line, query
 * string and headers, and for POST reads the body through readBody. Any throwable from parsing or
 * mapping is turned into a response by errorHook. send then writes the status line, headers and
 * optional body.
 */
package stan.remote.server

import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.InputStreamReader
import java.net.Socket
import stan.remote.BadRequestTypeException
import stan.remote.EmptyRequestException
import stan.remote.UnknownContentLengthException
import stan.remote.UnknownContentTypeException
import stan.remote.UnknownRequestQueryException
import stan.remote.UnknownRequestTypeException
import stan.remote.entity.ContentType
import stan.remote.entity.Request
import stan.remote.entity.Response
import stan.remote.entity.ResponseWithBody
import stan.remote.entity.content
import stan.remote.entity.request

internal fun processRequest(
    socket: Socket,
    mapper: (Request) -> Response,
    errorHook: (Throwable) -> Response,
    codeDescriptionHook: (Int) -> String
) {
    // Catching Throwable means parse errors and mapper failures both still produce a reply. send
    // sits outside the try, so a failure while writing is not routed to errorHook.
    val response = try {
        mapper.invoke(getRequest(BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.ISO_8859_1))))
    } catch (t: Throwable) {
        errorHook(t)
    }
    send(socket, response, codeDescriptionHook)
}

internal fun getRequest(reader: BufferedReader): Request {
    val firstString = reader.readLine()
    if (firstString.isNullOrEmpty()) {
        throw EmptyRequestException()
    }
    // For example, "GET /a?x=1 HTTP/1.1" gives the method "GET" and the target "/a?x=1"; the
    // protocol part is never read.
    val split = firstString.split(" ")
    if (split.isEmpty()) {
        throw UnknownRequestTypeException()
    }
    val requestTypeString = split[0]
    val requestType = Request.Type.values().firstOrNull { it.name.toLowerCase() == requestTypeString.toLowerCase() }
        ?: throw UnknownRequestTypeException()
    if (split.size == 1) {
        throw UnknownRequestQueryException()
    }
    val requestQuery = split[1]
    if (requestQuery.isEmpty()) {
        throw UnknownRequestQueryException()
    }
    val path = requestQuery.substringBefore('?')
    // For example, "/a?x=1&y&z=a=b" gives path "/a" and {x=1, z=a=b}; "y" is dropped for lacking
    // '=', and a repeated key keeps its last value.
    val queryParameters = requestQuery.substringAfter('?', "").split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to it.substringAfter('=') }
    val requestHeaders = mutableMapOf<String, String>()
    // Headers end at the first blank line or at end of stream; the reader is then positioned at
    // the body.
    readHeaders@ while (true) {
        val headerString = reader.readLine()
        if (headerString.isNullOrEmpty()) {
            break@readHeaders
        }
        // A line that does not split into exactly two parts is skipped, so a value that itself
        // contains ": " loses the whole header; a repeated name overwrites the earlier value.
        val headerStringSplit = headerString.split(": ")
        if (headerStringSplit.size != 2) {
            continue
        }
        val headerKey = headerStringSplit[0]
        val headerValue = headerString.substring("$headerKey: ".length)
        requestHeaders[headerKey] = headerValue
    }
    // A request with no headers is rejected even when its request line is valid.
    if (requestHeaders.isEmpty()) {
        throw EmptyRequestException()
    }
    val isWithBody = when (requestType) {
        Request.Type.GET -> false
        Request.Type.POST -> true
    }
    if (isWithBody) {
        val headersList = requestHeaders.toList()
        // Header names are compared after lowercasing and trimming, and the first match wins.
        val contentLengthHeaderString = (headersList.firstOrNull {
            it.first.toLowerCase().trim() == ContentType.HEADER_LENGTH
        } ?: throw UnknownContentLengthException()).second
        // The value must parse as a non-negative Int, so "-1" or "abc" both throw.
        val contentLength = contentLengthHeaderString.toIntOrNull()?.takeIf { it >= 0 }
            ?: throw UnknownContentLengthException()
        val contentTypeString = (headersList.firstOrNull {
            it.first.toLowerCase().trim() == ContentType.HEADER_TYPE
        } ?: throw UnknownContentTypeException()).second
        // Only Json and Text are matched, ignoring case; any other type is kept as Unknown instead
        // of being rejected.
        val contentType = listOf(ContentType.Json, ContentType.Text).firstOrNull {
            it.value.toLowerCase() == contentTypeString.toLowerCase()
        } ?: ContentType.Unknown(contentTypeString)
        val body = readBody(reader, contentLength)
        return when (requestType) {
            Request.Type.POST -> request(requestType, path, queryParameters, requestHeaders, body, contentType)
            else -> throw BadRequestTypeException()
        }
    } else {// no body
        return when (requestType) {
            Request.Type.GET -> request(requestType, path, queryParameters, requestHeaders)
            else -> throw BadRequestTypeException()
        }
    }
}

/**
 * The reader has already buffered the bytes after the headers, so the body is read from it. The
 * reader decodes ISO-8859-1, one char for each byte, so content-length chars give back the bytes.
 */
private fun readBody(reader: BufferedReader, contentLength: Int): ByteArray {
    val out = ByteArrayOutputStream()
    var remaining = contentLength
    // If the stream ends early, the body is shorter than contentLength and no error is raised.
    while (remaining > 0) {
        val char = reader.read()
        if (char < 0) {
            break
        }
        out.write(char)
        remaining--
    }
    return out.toByteArray()
}

private fun send(socket: Socket, response: Response, codeDescriptionHook: (Int) -> String) {
    // The reason phrase comes from the hook, so a code the hook does not handle shapes this line.
    var responseString = "HTTP/1.1 ${response.code} ${codeDescriptionHook(response.code)}\r\n"
    (response as? ResponseWithBody)?.apply {
        // For a ResponseWithBody, the content type and length headers come before the response's
        // own headers.
        responseString += "${ContentType.HEADER_TYPE}: ${content.type.value}\r\n"
        responseString += "${ContentType.HEADER_LENGTH}: ${content.length}\r\n"
    }
    response.headers.forEach { (key, value) -> responseString += "$key: $value\r\n" }
    responseString += "\r\n"
    with(socket) {
        val ostream = getOutputStream()
        // The status line and headers are written and flushed first, and only then the raw body
        // bytes.
        ostream.write(responseString.toByteArray())
        ostream.flush()
        (response as? ResponseWithBody)?.apply {
            ostream.write(body)
        }
        ostream.flush()
    }
}
