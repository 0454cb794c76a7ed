package serialization

import messaging.Codec
import messaging.MessageHandler
import messaging.ReplyAdapter
import securestorage.SecureStorageCipher

/**
 * A kind-6 [channel]'s [handler] as the messenger calls it: each message is decoded with the channel's
 * codec, and the handler's answer goes back encoded to the sender's reply. The registry also files key
 * parsers under this class.
 */
class Binding(
    @JvmField val kind: Int,
    private val channel: SecureStorageCipher,
    private val handler: MessageHandler
) {
    fun onMessage(message: ByteArray?, reply: ReplyAdapter?) {
        // One codec both decodes the incoming message and encodes the answer.
        val codec = channel.third as Codec
        // With a null reply the handler still runs, but its answer is dropped.
        handler.onMessage(codec.decode(message)) { answer -> reply?.reply(codec.encode(answer)) }
    }
}
