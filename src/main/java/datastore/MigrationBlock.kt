package datastore

import kotlin.coroutines.Continuation
import securestorage.SecureStorageCipher

/**
 * Runs under the coordinator lock: each task of the kind-1 [initializer] (its `third`) on [store], then
 * reads the data. A task is a `suspend (DataStoreEngine) -> Unit`, such as a migration of the file.
 */
class MigrationBlock(
    private val store: DataStoreEngine,
    private val initializer: SecureStorageCipher,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<*>?
) : suspend () -> DataState {
    override suspend fun invoke(): DataState {
        // Tasks run in list order; a throwing task skips the rest and the read, and its exception
        // reaches the caller.
        @Suppress("UNCHECKED_CAST")
        for (task in initializer.third as List<suspend (DataStoreEngine) -> Unit>) {
            task(store)
        }
        // Passes true because this block already holds the coordinator lock; false would wait on
        // that lock forever.
        return DataStoreEngine.readData(store, true)
    }
}
