package storage

import android.content.Context
import bridge.MethodRequest

/** The stored data of one preferences file, named by [config]. */
class SecureStorage(private val context: Context, @JvmField val config: StorageOptions) {
    /** Clears every stored value and the wrapped key, then reports to [onFinish]. */
    fun deleteAll(@Suppress("UNUSED_PARAMETER") request: MethodRequest, onFinish: ResultCallback) {
        val name = config.preferencesName()
        // commit writes synchronously and returns false when the write fails, which is reported
        // through onFailure.
        if (context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit()) {
            onFinish.onSuccess(null)
        } else {
            onFinish.onFailure(Exception("Could not delete the data in $name"))
        }
    }

    companion object {
        /** Records on [request] that its data migration is done. */
        @JvmStatic
        fun markMigrated(request: MethodRequest) {
            // Nothing shown resets the flag, so a request that has been marked stays migrated.
            request.migrated = true
        }
    }
}
