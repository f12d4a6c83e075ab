/*
 * Request carrying raw body bytes and their content type, with a readable string form.
 */
package stan.remote.entity

/**
 * Implementation of [RequestWithBody].
 */
internal class RequestWithBodyImpl(
    override val type: Request.Type,
    override val path: String,
    override val queryParameters: Map<String, String>,
    override val headers: Map<String, String>,
    override val body: ByteArray,
    override val contentType: ContentType,
) : RequestWithBody {

    /**
     * The body is decoded as UTF-8 and shown only for Text. Other types show just the type and
     * byte count, e.g. contentLength=3 for "abc".
     */
    override fun toString() = listOfNotNull(
        "type=$type",
        "path=$path",
        "queryParameters=$queryParameters".takeIf { queryParameters.isNotEmpty() },
        "headers=$headers".takeIf { headers.isNotEmpty() },
        "body=\"${body.toString(Charsets.UTF_8)}\"".takeIf { contentType == ContentType.Text },
        "contentType=$contentType",
        "contentLength=${body.size}",
    ).joinToString(prefix = "Request{", separator = ",", postfix = "}")
}
