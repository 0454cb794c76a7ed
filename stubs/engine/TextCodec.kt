// Stand-in for the Flutter engine's text codec, which no registry serves: a message is a String, sent as UTF-8.
package engine

import messaging.Codec

object TextCodec : Codec {
    override fun encode(message: Any?): ByteArray? = (message as String?)?.toByteArray(Charsets.UTF_8)

    override fun decode(message: ByteArray?): Any? = message?.toString(Charsets.UTF_8)
}
