/*
 * Runs an echo server on the port given as the first argument, answering every request with its
 * own text until Enter is read.
 */
package stan.remote

import stan.remote.entity.response
import stan.remote.server.socket.serverSocket

fun main(args: Array<String>) {
    val port = args.first().toInt()
    val server = serverSocket(port) { request -> response(200, body = request.toString()) }
    server.start()
    println("Serving on port $port; press Enter to stop.")
    readLine()
    server.stop()
}
