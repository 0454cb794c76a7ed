package sync

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** A lock that suspends the caller while another holds it. */
class SuspendLock {
    private val mutex = Mutex()

    suspend fun lock() = mutex.lock()

    /**
     * Locks taken with lock() have no owner, so pass null; a mismatched owner makes the mutex
     * throw.
     */
    fun unlock(owner: Any?) = mutex.unlock(owner)

    suspend fun <T> withLock(block: suspend () -> T): T = mutex.withLock { block() }
}
