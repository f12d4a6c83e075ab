package stan.remote.entity

/**
 * Request entity to send via remote connection.
 */
interface Request {

    /**
     * Only GET and POST are modelled; a body is carried only by RequestWithBody.
     */
    enum class Type {
        GET,
        POST,
    }

    val type: Type
    val path: String
    val queryParameters: Map<String, String>
    val headers: Map<String, String>
}
