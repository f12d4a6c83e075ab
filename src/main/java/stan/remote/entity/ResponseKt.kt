/*
 * Builds responses and derives Content from a body-carrying response.
 */
@file:JvmName("ResponseKt")

package stan.remote.entity

import java.nio.charset.Charset

fun response(code: Int, headers: Map<String, String>): Response = ResponseImpl(code, headers)

/**
 * Length is the byte count, so "é" encoded as UTF-8 gives length 2.
 */
val ResponseWithBody.content: Content get() = content(contentType, body.size)

fun response(
    code: Int,
    headers: Map<String, String>,
    body: ByteArray,
    contentType: ContentType,
): Response = ResponseWithBodyImpl(code, headers, body, contentType)

/**
 * The body is always tagged as Text, even when the charset is not UTF-8.
 */
fun response(
    code: Int,
    headers: Map<String, String> = emptyMap(),
    body: String,
    charset: Charset = Charsets.UTF_8
): Response = response(
    code = code,
    headers = headers,
    body = body.toByteArray(charset),
    contentType = ContentType.Text
)
