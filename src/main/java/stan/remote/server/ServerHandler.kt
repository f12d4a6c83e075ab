package stan.remote.server

import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.net.Socket
import stan.remote.BadRequestTypeException
import stan.remote.Content
import stan.remote.EmptyRequestException
import stan.remote.GetRequest
import stan.remote.PostRequest
import stan.remote.Request
import stan.remote.Response
import stan.remote.ResponseWithBody
import stan.remote.UnknownContentLengthException
import stan.remote.UnknownContentTypeException
import stan.remote.UnknownRequestQueryException
import stan.remote.UnknownRequestTypeException

internal fun processRequest(
    socket: Socket,
    mapper: (Request) -> Response,
    errorHook: (Throwable) -> Response,
    codeDescriptionHook: (Int) -> String
) {
    val response = try {
        mapper.invoke(catchRequest(socket))
    } catch (t: Throwable) {
        errorHook(t)
    }
    send(socket, response, codeDescriptionHook)
}

private fun catchRequest(socket: Socket): Request {
    val istream = socket.getInputStream()
    val reader = BufferedReader(InputStreamReader(istream))
    val firstString = reader.readLine()
    if (firstString.isNullOrEmpty()) {
        throw EmptyRequestException()
    }
    val split = firstString!!.split(" ")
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
    val requestHeaders = mutableMapOf<String, String>()
    readHeaders@ while (true) {
        val headerString = reader.readLine()
        if (headerString.isNullOrEmpty()) {
            break@readHeaders
        }
        val headerStringSplit = headerString.split(": ")
        if (headerStringSplit.size != 2) {
            continue
        }
        val headerKey = headerStringSplit[0]
        val headerValue = headerString.substring("$headerKey: ".length)
        requestHeaders[headerKey] = headerValue
    }
    if (requestHeaders.isEmpty()) {
        throw EmptyRequestException()
    }
    val isWithBody = when (requestType) {
        Request.Type.GET -> false
        Request.Type.POST -> true
    }
    if (isWithBody) {
        val headersList = requestHeaders.toList()
        val contentLengthHeaderString = (headersList.firstOrNull {
            it.first.toLowerCase().trim() == "content-length"
        } ?: throw UnknownContentLengthException()).second
        val contentLength = contentLengthHeaderString.toIntOrNull()?.takeIf { it >= 0 }
            ?: throw UnknownContentLengthException()
        val contentTypeString = (headersList.firstOrNull {
            it.first.toLowerCase().trim() == "content-type"
        } ?: throw UnknownContentTypeException()).second
        val contentType = Content.Type.values().firstOrNull {
            it.contentTypeValue.toLowerCase() == contentTypeString.toLowerCase()
        } ?: throw UnknownContentTypeException()
        val body = readBody(istream, contentLength)
        return when (requestType) {
            Request.Type.POST -> PostRequest(requestQuery, requestHeaders, body, contentType)
            else -> throw BadRequestTypeException()
        }
    } else {// no body
        return when (requestType) {
            Request.Type.GET -> GetRequest(requestQuery, requestHeaders)
            else -> throw BadRequestTypeException()
        }
    }
}

private fun readBody(istream: InputStream, contentLength: Int): ByteArray {
    val out = ByteArrayOutputStream()
    val buffer = ByteArray(minOf(contentLength, DEFAULT_BUFFER_SIZE))
    var remaining = contentLength
    while (remaining > 0) {
        val count = istream.read(buffer, 0, minOf(remaining, buffer.size))
        if (count < 0) {
            break
        }
        out.write(buffer, 0, count)
        remaining -= count
    }
    return out.toByteArray()
}

private fun send(socket: Socket, response: Response, codeDescriptionHook: (Int) -> String) {
    var responseString = "HTTP/1.1 ${response.code} ${codeDescriptionHook(response.code)}\r\n"
    (response as? ResponseWithBody)?.apply {
        responseString += "content-type: ${content.type.contentTypeValue}\r\n"
        responseString += "content-length: ${content.length}\r\n"
    }
    responseString += "\r\n"
    with(socket) {
        val ostream = getOutputStream()
        ostream.write(responseString.toByteArray())
        ostream.flush()
        (response as? ResponseWithBody)?.apply {
            ostream.write(body)
        }
        ostream.flush()
    }
}
