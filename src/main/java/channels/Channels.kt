package channels

import kotlinx.coroutines.channels.Channel

/**
 * Capacity follows kotlinx rules: 0 is rendezvous and Int.MAX_VALUE is unlimited; otherwise a send
 * to a full channel suspends.
 */
object Channels {
    /**
     * A channel of [capacity] messages (Int.MAX_VALUE: unbounded) that hands each message it drops to
     * [onUndelivered]. [defaults] is the caller's mask of defaulted arguments and changes nothing here.
     */
    @JvmStatic
    fun create(capacity: Int, onUndelivered: ((Any?) -> Unit)?, @Suppress("UNUSED_PARAMETER") defaults: Int): Channel<Any?> =
        Channel(capacity, onUndeliveredElement = onUndelivered)
}
