/*
 * Response with a status code and headers only, no body.
 */
package stan.remote.entity

internal class ResponseImpl(
    override val code: Int,
    override val headers: Map<String, String>,
) : Response {

    /**
     * Headers are omitted when empty: Response{code=204}.
     */
    override fun toString() = listOfNotNull(
        "code=$code",
        "headers=$headers".takeIf { headers.isNotEmpty() },
    ).joinToString(prefix = "Response{", separator = ",", postfix = "}")
}
