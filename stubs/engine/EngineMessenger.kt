// Stand-in for the Flutter engine's binary messenger, which no registry serves: it delivers what is sent
// under a name to the handler registered under it (on that handler's task queue, if it has one) and
// hands the handler's answer to the sender's reply, or null when no handler is registered.
package engine

import messaging.Messenger
import messaging.ReplyAdapter
import queue.TaskQueue
import serialization.Binding

class EngineMessenger : Messenger {
    private val handlers = HashMap<String?, Pair<Binding, TaskQueue?>>()

    override fun send(name: String?, message: ByteArray?, reply: ReplyAdapter?) {
        val registered = synchronized(handlers) { handlers[name] }
        if (registered == null) {
            reply?.reply(null)
            return
        }
        val (handler, queue) = registered
        val delivery = Runnable { handler.onMessage(message, reply) }
        // Queueless handlers run on the sender's thread here, not Flutter's platform thread.
        if (queue != null) queue.dispatch(delivery) else delivery.run()
    }

    override fun setHandler(name: String?, handler: Binding?) = register(name, handler, null)

    override fun setHandlerOnQueue(name: String?, handler: Binding?, queue: TaskQueue) = register(name, handler, queue)

    private fun register(name: String?, handler: Binding?, queue: TaskQueue?) {
        synchronized(handlers) {
            if (handler == null) handlers.remove(name) else handlers[name] = handler to queue
        }
    }
}
