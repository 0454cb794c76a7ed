/*
 * Checks that two instances on one messenger and name can talk. The receiver's handler runs
 * through its task queue and answers, the sender's callback gets that answer, and once the handler
 * is cleared a send is answered with null.
 */
package securestorage

import engine.EngineMessenger
import engine.TextCodec
import org.junit.Assert.assertEquals
import org.junit.Test
import queue.TaskQueue

class ChannelTest {
    @Test
    fun channelsOfOneNameTalkThroughTheMessenger() {
        val messenger = EngineMessenger()
        var queued = 0
        val receiver = SecureStorageCipher(messenger, "storage", TextCodec, TaskQueue { queued++; it.run() })
        val sender = SecureStorageCipher(messenger, "storage", TextCodec, null)
        val received = mutableListOf<Any?>()
        receiver.setMessageHandler { message, reply ->
            received += message
            reply.reply("got $message")
        }
        val replies = mutableListOf<Any?>()
        sender.send("ping") { replies += it }
        // With no callback the message still arrives, and its answer is dropped.
        sender.send("quiet", null)
        assertEquals(listOf("got ping"), replies)
        assertEquals(listOf("ping", "quiet"), received)
        assertEquals(2, queued)

        receiver.setMessageHandler(null)
        sender.send("ping") { replies += it }
        assertEquals(listOf("got ping", null), replies)
        assertEquals(2, received.size)
    }
}
