/*
 * Message-less exceptions used to report requests that cannot be parsed, such as an empty request
 * or missing content length.
 */
package stan.remote

class EmptyRequestException : Exception()

class UnknownRequestTypeException : Exception()

class UnknownRequestQueryException : Exception()

class UnknownContentLengthException : Exception()

class UnknownContentTypeException : Exception()

class BadRequestTypeException : Exception()
