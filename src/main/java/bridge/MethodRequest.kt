package bridge

/** A method call from the host. Once its data migration is done, storage.SecureStorage.markMigrated sets [migrated]. */
class MethodRequest {
    /**
     * Starts false on each new request; nothing shown ever sets it back to false.
     */
    @JvmField
    var migrated: Boolean = false
}
