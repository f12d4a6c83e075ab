/*
 * Supplies fallback hooks: one turns a thrown error into a 500 response, the other maps a status
 * code to its reason phrase.
 */
package stan.remote.server

import stan.remote.entity.Response
import stan.remote.entity.response

val DEFAULT_ERROR_HOOK: (Throwable) -> Response = { response(500, body = "error: ${it.javaClass.name} ${it.message}") }

/**
 * Codes outside the six listed, such as 302, come back as "Unknown".
 */
val DEFAULT_CODE_DESCRIPTION_HOOK: (Int) -> String = {
    when (it) {
        200 -> "Success"
        400 -> "Bad Request"
        401 -> "Unauthorized"
        403 -> "Forbidden"
        404 -> "Not Found"
        500 -> "Internal Server Error"
        else -> "Unknown"
    }
}
