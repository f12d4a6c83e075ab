package stan.remote.entity

/**
 * Contains information on type and length of content.
 */
interface Content {
    val type: ContentType
    /**
     * Length of the content in bytes.
     */
    val length: Int
}
