package storage

/** Takes the outcome of a storage operation. */
interface ResultCallback {
    /**
     * result may be null; deleteAll reports success with null.
     */
    fun onSuccess(result: Any?)

    fun onFailure(e: Exception)
}
