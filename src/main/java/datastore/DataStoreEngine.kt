package datastore

import java.io.File
import sync.SuspendLock

/** The data read from a store's file. */
class DataState(val text: String)

/** Tells that an actor's scope has completed, with the cause (null when it completed normally). */
fun interface CompletionListener {
    fun onComplete(cause: Throwable?)
}

/** Takes each message that an actor still held when its scope completed, with the cause. */
fun interface MessageConsumer {
    fun consume(message: Any?, cause: Throwable?)
}

/** A store over one file. Reads and migrations take the [coordinator] lock; [cache] keeps the latest state read. */
class DataStoreEngine(val file: File) {
    /**
     * One lock per store, so the reads and migrations of one file never overlap.
     */
    private val lock = SuspendLock()

    @JvmField
    val cache = Cache()

    fun coordinator(): SuspendLock = lock

    /** Keeps the latest state for readers. */
    class Cache {
        /**
         * Volatile, so a state set on one thread is seen by readers on other threads.
         */
        @Volatile
        var current: DataState? = null
            /**
             * Only update changes it.
             */
            private set

        fun update(state: DataState) {
            current = state
        }
    }

    companion object {
        /** Reads the file (one that is not there reads as empty), taking the coordinator lock unless [lockHeld]. */
        suspend fun readData(store: DataStoreEngine, lockHeld: Boolean): DataState {
            if (!lockHeld) {
                // Recurses with lockHeld true because Mutex is not reentrant: locking again inside
                // the lock would wait forever.
                return store.coordinator().withLock { readData(store, true) }
            }
            return DataState(if (store.file.exists()) store.file.readText() else "")
        }
    }
}
