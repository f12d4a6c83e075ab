package stan.remote.entity

/**
 * Response entity to send via remote connection.
 */
interface Response {
    /**
     * Status code of the response, with no range enforced here.
     */
    val code: Int
    val headers: Map<String, String>
}
