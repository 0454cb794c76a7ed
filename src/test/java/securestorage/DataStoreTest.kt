/*
 * Tests the initializer and actor forms of SecureStorageCipher on a real temporary file. The
 * initializer runs its tasks and then the read once, fills the cache, and tries again on a later
 * call if that run threw. The actor passes on its unread messages when its scope's job completes.
 */
package securestorage

import datastore.DataStoreEngine
import java.io.IOException
import jobs.Completable
import jobs.JobKeys
import jobs.Scope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class DataStoreTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun initialisationWithoutTasksReadsOnce() = runBlocking {
        val file = folder.newFile().apply { writeText("stored") }
        val store = DataStoreEngine(file)
        val initializer = SecureStorageCipher(store, null)
        initializer.runOnce()
        assertEquals("stored", store.cache.current!!.text)

        file.writeText("changed")
        // The file changed, yet the cache keeps the first read, so a finished run is not repeated.
        initializer.runOnce()
        assertEquals("stored", store.cache.current!!.text)
    }

    @Test
    fun tasksRunBeforeTheReadAndAFailedRunIsTriedAgain() = runBlocking {
        val store = DataStoreEngine(folder.newFile().apply { writeText("v1") })
        var broken = true
        val migration: suspend (DataStoreEngine) -> Unit = {
            if (broken) {
                broken = false
                throw IOException("disk full")
            }
            it.file.appendText(" v2")
        }
        val initializer = SecureStorageCipher(store, mutableListOf(migration))
        // The migration's exception reaches the caller and nothing is cached, since the read comes
        // after the tasks.
        assertEquals("disk full", runCatching { initializer.runOnce() }.exceptionOrNull()?.message)
        assertNull(store.cache.current)

        initializer.runOnce()
        // The retry runs the migration once, and the third call adds no second " v2".
        initializer.runOnce()
        assertEquals("v1 v2", store.cache.current!!.text)
    }

    @Test
    fun actorHandsItsLeftMessagesOnWhenItsJobCompletes() {
        for (cause in listOf(null, IOException("scope gone"))) {
            val job = Completable(true)
            val heard = mutableListOf<String>()
            val actor = SecureStorageCipher(
                Scope(mapOf(JobKeys.JOB to job)),
                { heard += "completed: $it" },
                { message, with -> heard += "$message: $with" }
            )
            @Suppress("UNCHECKED_CAST")
            (actor.third as Channel<Any?>).trySend("left")
            if (cause == null) job.complete(Unit) else job.completeExceptionally(cause)
            // The listener hears the cause before the leftover message reaches the consumer, for a
            // normal and a failed completion alike. A null cause prints as null.
            assertEquals(listOf("completed: $cause", "left: $cause"), heard)
        }

        // With no job in its scope, nothing is attached: neither listener runs, and the channel
        // still accepts messages.
        val unattached = SecureStorageCipher(Scope(emptyMap()), { throw AssertionError() }, { _, _ -> throw AssertionError() })
        @Suppress("UNCHECKED_CAST")
        assertTrue((unattached.third as Channel<Any?>).trySend("kept").isSuccess)
    }
}
