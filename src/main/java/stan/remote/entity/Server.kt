/*
 * Contract with a start and a stop operation, nothing more.
 */
package stan.remote.entity

interface Server {
    fun start()
    fun stop()
}
