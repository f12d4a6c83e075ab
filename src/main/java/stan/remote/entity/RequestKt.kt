/*
 * Builds requests, picking the body-carrying implementation only when a body and content type are
 * given.
 */
@file:JvmName("RequestKt")

package stan.remote.entity

fun request(
    type: Request.Type,
    path: String,
    queryParameters: Map<String, String>,
    headers: Map<String, String>,
): Request = RequestImpl(type, path, queryParameters, headers)

/**
 * Declared as Request, so callers need a cast to RequestWithBody to reach body.
 */
fun request(
    type: Request.Type,
    path: String,
    queryParameters: Map<String, String>,
    headers: Map<String, String>,
    body: ByteArray,
    contentType: ContentType,
): Request = RequestWithBodyImpl(type, path, queryParameters, headers, body, contentType)
