/*
 * Response carrying body bytes and their content type.
 */
package stan.remote.entity

internal class ResponseWithBodyImpl(
    override val code: Int,
    override val headers: Map<String, String>,
    override val body: ByteArray,
    override val contentType: ContentType,
) : ResponseWithBody {

    /**
     * Text bodies are decoded as UTF-8 whatever charset encoded them, e.g.
     * code=200,body="ok",contentType={content-type=text/plain},contentLength=2.
     */
    override fun toString() = listOfNotNull(
        "code=$code",
        "headers=$headers".takeIf { headers.isNotEmpty() },
        "body=\"${body.toString(Charsets.UTF_8)}\"".takeIf { contentType == ContentType.Text },
        "contentType=$contentType",
        "contentLength=${body.size}",
    ).joinToString(prefix = "Response{", separator = ",", postfix = "}")
}
