/*
 * Tests getRequest by feeding raw HTTP text through a BufferedReader and checking the parsed
 * Request or the exception thrown. The cases cover splitting the path from query parameters,
 * reading headers, taking a POST body by its content length, mapping content types, and failing on
 * malformed input.
 */
package stan.remote.server

import java.io.BufferedReader
import java.io.InputStreamReader
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import stan.remote.EmptyRequestException
import stan.remote.UnknownContentLengthException
import stan.remote.UnknownContentTypeException
import stan.remote.UnknownRequestQueryException
import stan.remote.UnknownRequestTypeException
import stan.remote.entity.ContentType
import stan.remote.entity.Request
import stan.remote.entity.RequestWithBody

class GetRequestTest {
    /**
     * The text is encoded as UTF-8 bytes but read as ISO-8859-1, so each byte becomes one char and
     * content-length counts bytes.
     */
    private fun parse(text: String) =
        getRequest(BufferedReader(InputStreamReader(text.byteInputStream(), Charsets.ISO_8859_1)))

    /**
     * Builds a POST whose body is the four bytes "body", so callers supply only the headers.
     */
    private fun post(headers: String) = parse("POST /items HTTP/1.1\r\n$headers\r\n\r\nbody")

    @Test
    fun getSplitsPathAndQueryParameters() {
        // "flag" has no '=' and "broken header" has no colon, so the assertions below expect both
        // to be dropped.
        val request = parse("GET /hello?a=1&b=2&flag HTTP/1.1\r\nHost: localhost\r\nbroken header\r\n\r\n")
        assertEquals(Request.Type.GET, request.type)
        assertEquals("/hello", request.path)
        assertEquals(mapOf("a" to "1", "b" to "2"), request.queryParameters)
        assertEquals(mapOf("Host" to "localhost"), request.headers)
        // A path without '?' yields an empty query map.
        assertEquals(emptyMap(), parse("GET /hello HTTP/1.1\r\nHost: localhost\r\n\r\n").queryParameters)
    }

    @Test
    fun postReadsContentLengthBytesOfUtf8Body() {
        val body = """{"name":"Zoë"}"""
        // The body is 14 chars but 15 UTF-8 bytes because ë takes two, so content-length 15 ends
        // exactly before "next", which must not appear in the body.
        val request = parse(
            "POST /users?id=7 HTTP/1.1\r\ncontent-type: application/json\r\ncontent-length: 15\r\n\r\n${body}next"
        ) as RequestWithBody
        assertEquals("/users", request.path)
        assertEquals(mapOf("id" to "7"), request.queryParameters)
        assertEquals(ContentType.Json, request.contentType)
        assertContentEquals(body.toByteArray(), request.body)
    }

    @Test
    fun postContentTypes() {
        // Header name and value differ in case here, yet the type still maps to Text.
        val text = post("Content-Type: TEXT/PLAIN\r\nContent-Length: 4") as RequestWithBody
        assertEquals(ContentType.Text, text.contentType)
        // An unrecognised type keeps its raw value inside Unknown.
        val other = post("content-type: image/png\r\ncontent-length: 4") as RequestWithBody
        assertEquals(ContentType.Unknown("image/png"), other.contentType)
        assertContentEquals("body".toByteArray(), other.body)
    }

    @Test
    fun malformedRequestsFail() {
        assertFailsWith<EmptyRequestException> { parse("") }
        assertFailsWith<UnknownRequestTypeException> { parse("PUT / HTTP/1.1\r\nHost: x\r\n\r\n") }
        assertFailsWith<UnknownRequestQueryException> { parse("GET\r\nHost: x\r\n\r\n") }
        // A request line followed by no headers counts as empty.
        assertFailsWith<EmptyRequestException> { parse("GET / HTTP/1.1\r\n\r\n") }
        // A missing length, text instead of digits, and a negative value each fail the same way.
        assertFailsWith<UnknownContentLengthException> { post("content-type: text/plain") }
        assertFailsWith<UnknownContentLengthException> { post("content-type: text/plain\r\ncontent-length: four") }
        assertFailsWith<UnknownContentLengthException> { post("content-type: text/plain\r\ncontent-length: -1") }
        assertFailsWith<UnknownContentTypeException> { post("content-length: 4") }
    }
}
