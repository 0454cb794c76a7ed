package messaging

import securestorage.SecureStorageCipher

/** Decodes a binary reply with the codec of the kind-6 [channel] that sent the message, and hands it to [callback]. */
class ReplyAdapter(
    @JvmField val kind: Int,
    private val channel: SecureStorageCipher,
    private val callback: ReplyCallback
) {
    /**
     * Decodes with the codec in channel.third, the one the sending side encodes with.
     */
    fun reply(reply: ByteArray?) = callback.reply((channel.third as Codec).decode(reply))
}
