/*
 * Builds Content values; JvmName sets the Java class name to ContentKt.
 */
@file:JvmName("ContentKt")

package stan.remote.entity

fun content(type: ContentType, length: Int): Content = ContentImpl(type, length)
