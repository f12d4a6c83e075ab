/*
 * Request with no body; being a plain class, two instances are equal only by identity.
 */
package stan.remote.entity

/**
 * Implementation of [Request].
 */
internal class RequestImpl(
    override val type: Request.Type,
    override val path: String,
    override val queryParameters: Map<String, String>,
    override val headers: Map<String, String>,
) : Request {

    /**
     * Empty query or header maps are left out, e.g. Request{type=GET,path=/a}.
     */
    override fun toString() = listOfNotNull(
        "type=$type",
        "path=$path",
        "queryParameters=$queryParameters".takeIf { queryParameters.isNotEmpty() },
        "headers=$headers".takeIf { headers.isNotEmpty() }
    ).joinToString(prefix = "Request{", separator = ",", postfix = "}")
}
