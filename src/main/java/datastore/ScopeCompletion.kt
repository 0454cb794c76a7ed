package datastore

import kotlinx.coroutines.channels.Channel
import securestorage.SecureStorageCipher

/**
 * Runs when the scope of a kind-2 [actor] completes: tells [onComplete] the cause, closes the actor's
 * channel (`third`) and hands each message still in it to the actor's consumer (`second`) with that cause.
 */
class ScopeCompletion(
    private val onComplete: CompletionListener,
    private val actor: SecureStorageCipher
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        // The listener hears of completion before any leftover message is handed on.
        onComplete.onComplete(cause)
        @Suppress("UNCHECKED_CAST")
        val channel = actor.third as Channel<Any?>
        // Closing first refuses new sends, so the loop below ends once the buffer is drained.
        channel.close(cause)
        val consumer = actor.second as MessageConsumer
        while (true) {
            val next = channel.tryReceive()
            // Fails once the channel is empty, so the loop ends there.
            if (!next.isSuccess) {
                break
            }
            consumer.consume(next.getOrNull(), cause)
        }
    }
}
