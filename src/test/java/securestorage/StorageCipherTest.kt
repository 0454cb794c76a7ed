/*
 * Tests the storage cipher and migration callback forms of SecureStorageCipher on real shared
 * preferences. The cipher keeps its key there, wrapped by an RSA cipher the caller supplies. The
 * callback marks migration done on success; on failure it reports the error, or with resetOnError
 * it wipes the data.
 */
package securestorage

import bridge.MethodRequest
import java.security.KeyPairGenerator
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import storage.ResultCallback
import storage.SecureStorage
import storage.StorageOptions

@RunWith(RobolectricTestRunner::class)
class StorageCipherTest {
    private val context = RuntimeEnvironment.getApplication()
    private val options = StorageOptions("secure_prefs", false)
    private val preferences = context.getSharedPreferences("secure_prefs", 0)
    /**
     * Each test instance gets one RSA pair. Its public half wraps the key and its private half
     * unwraps it, so two cipher instances share the stored key through it.
     */
    private val rsa = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

    /** The caller's key cipher: wraps the AES key on first use, unwraps the stored one later. */
    private fun keyCipher(mode: Int) = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        .apply { init(mode, if (mode == Cipher.ENCRYPT_MODE) rsa.public else rsa.private) }

    @Test
    fun storedKeyDecryptsInALaterInstance() {
        val cipher = SecureStorageCipher(context, keyCipher(Cipher.ENCRYPT_MODE), options)
        val sealed = cipher.encrypt("hello".toByteArray())
        // Five bytes of input seal to 33, so sealing adds 28 bytes. A second seal of the same
        // input differs, so each seal is randomized.
        assertEquals(33, sealed.size)
        assertFalse(sealed.contentEquals(cipher.encrypt("hello".toByteArray())))

        val later = SecureStorageCipher(context, keyCipher(Cipher.DECRYPT_MODE), options)
        assertArrayEquals("hello".toByteArray(), later.decrypt(sealed))
    }

    @Test
    fun changedByteFailsAndDeleteAllDropsTheKey() {
        val cipher = SecureStorageCipher(context, keyCipher(Cipher.ENCRYPT_MODE), options)
        val sealed = cipher.encrypt("hello".toByteArray())
        // Changing one byte of the sealed data makes the AEAD check throw AEADBadTagException
        // instead of returning altered text.
        sealed[14] = (sealed[14] + 1).toByte()
        assertThrows(AEADBadTagException::class.java) { cipher.decrypt(sealed) }

        // The wrapped key is the one entry in the preferences, and deleteAll removes it.
        assertEquals(1, preferences.all.size)
        cipher.deleteAll(context)
        assertTrue(preferences.all.isEmpty())
    }

    private class Outcome : ResultCallback {
        var succeeded = false
        var failure: Exception? = null

        override fun onSuccess(result: Any?) {
            succeeded = true
        }

        override fun onFailure(e: Exception) {
            failure = e
        }
    }

    @Test
    fun migrationOutcomesReachTheCallback() {
        val storage = SecureStorage(context, options)
        val migrated = MethodRequest()
        val success = Outcome()
        SecureStorageCipher(storage, migrated, success, "AES/GCM").onSuccess("done")
        // Success marks the request migrated and is passed on to the callback.
        assertTrue(migrated.migrated && success.succeeded)

        preferences.edit().putString("value", "kept").commit()
        val failed = MethodRequest()
        val failure = Outcome()
        SecureStorageCipher(storage, failed, failure, "AES/GCM").onFailure(IllegalStateException("bad data"))
        assertFalse(failed.migrated || failure.succeeded)
        // Without reset, the failure names the algorithm, keeps the original exception as its
        // cause, and leaves stored data alone.
        assertTrue(failure.failure!!.message!!.contains("AES/GCM"))
        assertEquals("bad data", failure.failure!!.cause!!.message)
        assertEquals("kept", preferences.getString("value", null))

        val reset = MethodRequest()
        val wiped = Outcome()
        val resetting = SecureStorage(context, StorageOptions("secure_prefs", true))
        // With resetOnError, the failure instead clears the preferences, marks the request
        // migrated and reports success.
        SecureStorageCipher(resetting, reset, wiped, "AES/GCM").onFailure(IllegalStateException("bad data"))
        assertTrue(reset.migrated && wiped.succeeded)
        assertNull(wiped.failure)
        assertTrue(preferences.all.isEmpty())
    }
}
