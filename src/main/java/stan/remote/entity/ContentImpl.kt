/*
 * Data class holding a content type and byte length, compared by value.
 */
package stan.remote.entity

internal data class ContentImpl(override val type: ContentType, override val length: Int) : Content
