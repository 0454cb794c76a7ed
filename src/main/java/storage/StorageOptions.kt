package storage

/** The storage's settings: the preferences file that holds its data, and whether a failed migration wipes it. */
class StorageOptions(private val preferencesName: String, @JvmField val resetOnError: Boolean) {
    /**
     * The name of the SharedPreferences file that deleteAll opens in private mode.
     */
    fun preferencesName(): String = preferencesName
}
