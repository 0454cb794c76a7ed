package messaging

import queue.TaskQueue
import serialization.Binding

/** Turns a channel's messages into bytes and back. */
interface Codec {
    /**
     * encode and decode must undo each other, since both sides of a channel use one codec.
     */
    fun encode(message: Any?): ByteArray?

    fun decode(message: ByteArray?): Any?
}

/** Handles the messages that a channel receives, answering each through [reply]. */
fun interface MessageHandler {
    fun onMessage(message: Any?, reply: ReplyCallback)
}

/** Takes the answer to a message. */
fun interface ReplyCallback {
    fun reply(reply: Any?)
}

/** The host's messenger: delivers the bytes sent under a name to the handler registered under that name. */
interface Messenger {
    /**
     * reply may be null when the sender wants no answer; the message is still delivered.
     */
    fun send(name: String?, message: ByteArray?, reply: ReplyAdapter?)

    /** Registers [handler] under [name]; null removes the handler. */
    fun setHandler(name: String?, handler: Binding?)

    /** As [setHandler], with the handler running on [queue]. */
    fun setHandlerOnQueue(name: String?, handler: Binding?, queue: TaskQueue)
}
