/*
 * Models content types as values compared by their string, with fixed objects for common types and
 * wrapper classes for any other string.
 */
package stan.remote.entity

/**
 * Type of content sent via remote connection.
 */
sealed class ContentType(val value: String) {

    /**
     * Only the value string is compared, so Unknown("text/plain") equals Text and Custom("x")
     * equals Unknown("x").
     */
    override fun equals(other: Any?) = when (other) {
        is ContentType -> other === this || other.value == this.value
        else -> false
    }

    override fun hashCode() = value.hashCode()

    override fun toString() = "{$HEADER_TYPE=$value}"

    object None : ContentType("none")

    object Json : ContentType("application/json")

    object Text : ContentType("text/plain")

    class Unknown(value: String) : ContentType(value)

    class Custom(value: String) : ContentType(value)

    companion object {
        const val HEADER_TYPE = "content-type"
        const val HEADER_LENGTH = "content-length"
    }
}
