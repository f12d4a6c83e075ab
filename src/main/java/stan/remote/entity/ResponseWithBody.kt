package stan.remote.entity

/**
 * Response entity with body to send via remote connection.
 */
interface ResponseWithBody : Response {
    /**
     * Raw response bytes; their length gives the content length.
     */
    val body: ByteArray
    val contentType: ContentType
}
