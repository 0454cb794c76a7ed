package cipher

import android.content.Context

/** Encrypts and decrypts stored values with a key that the cipher keeps in the app's storage. */
interface StorageCipher {
    fun encrypt(input: ByteArray): ByteArray

    /**
     * Throws when bytes of the input were changed after encrypt.
     */
    fun decrypt(input: ByteArray): ByteArray

    /** Removes the stored key. */
    fun deleteAll(context: Context)
}
