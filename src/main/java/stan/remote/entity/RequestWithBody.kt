package stan.remote.entity

/**
 * Request entity with body to send via remote connection.
 */
interface RequestWithBody : Request {
    /**
     * Raw bytes; toString decodes them as UTF-8 only when the content type is Text.
     */
    val body: ByteArray
    val contentType: ContentType
}
