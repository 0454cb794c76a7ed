/*
 * Tests the builder forms of SecureStorageCipher: HMAC parameters, AES-CTR-HMAC keys, AEAD
 * parameters with IV and tag sizes, and a parser registry. A bad size throws a security exception.
 * An unset slot or mismatched material makes the build return null after logging one message under
 * the storage tag, and the tests read that message back to learn which check failed.
 */
package securestorage

import aead.AeadVariant
import aead.AeadVariant.LEGACY_PREFIXED
import aead.AeadVariant.NO_PREFIX
import aead.AeadVariant.PREFIXED
import aead.CtrHmacParameters
import aead.IvAeadParameters
import aead.TaggedAeadParameters
import bytes.ByteSequence
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import mac.MacHashType
import mac.MacParameters
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import serialization.Binding
import serialization.KeyParser
import serialization.ParametersParser
import serialization.SerializationKey
import serialization.SerializationRegistry
import serialization.SerializedParameters
import util.Holder

@RunWith(RobolectricTestRunner::class)
class BuildersTest {
    /**
     * The newest message under the tag that storage.Errors logs to; last() throws if nothing was
     * logged.
     */
    private fun lastError() = ShadowLog.getLogsForTag("FlutterSecureStorage").last().msg

    /**
     * The slots go in this order: key size, tag size, hash type, variant. Any of them may be null.
     */
    private fun hmac(keySize: Int?, tagSize: Int?, hash: MacHashType?, variant: AeadVariant?) =
        SecureStorageCipher(keySize, tagSize, hash, variant, 14)

    @Test
    fun hmacParametersComeFromTheFourSlots() {
        assertEquals(
            MacParameters(16, 32, PREFIXED, MacHashType.SHA256),
            hmac(16, 32, MacHashType.SHA256, PREFIXED).buildHmacParameters()
        )
    }

    @Test
    fun hmacParametersRefuseMissingSlotsAndBadSizes() {
        assertNull(hmac(16, 32, null, PREFIXED).buildHmacParameters())
        assertEquals("hash type is not set", lastError())
        assertThrows(InvalidAlgorithmParameterException::class.java) {
            hmac(15, 16, MacHashType.SHA256, NO_PREFIX).buildHmacParameters()
        }
        // assertThrows accepts any subclass, so this checks only that a 9-byte tag is refused.
        assertThrows(GeneralSecurityException::class.java) { hmac(16, 9, MacHashType.SHA256, NO_PREFIX).buildHmacParameters() }
        // The digest size in bytes of each hash. A tag may be as long as the digest but not one
        // byte longer; SHA1, for example, takes 20 and refuses 21.
        val digestSizes = mapOf(MacHashType.SHA1 to 20, MacHashType.SHA224 to 28, MacHashType.SHA256 to 32,
            MacHashType.SHA384 to 48, MacHashType.SHA512 to 64)
        for ((hash, most) in digestSizes) {
            assertNotNull(hmac(16, most, hash, NO_PREFIX).buildHmacParameters())
            assertThrows(GeneralSecurityException::class.java) { hmac(16, most + 1, hash, NO_PREFIX).buildHmacParameters() }
        }
    }

    private fun keyBytes(size: Int) = Holder(ByteSequence(ByteArray(size)))

    private fun ctrHmac(variant: AeadVariant, aesKey: Holder?, hmacKey: Holder?, id: Int?) =
        SecureStorageCipher(CtrHmacParameters(16, 32, variant), aesKey, hmacKey, id, 16).buildCtrHmacKey()

    @Test
    fun ctrHmacKeyTakesThePrefixOfItsVariant() {
        // PREFIXED with ID 0x01020304 gives 0x01 and then the ID big-endian: 1, 1, 2, 3, 4.
        // LEGACY_PREFIXED leads with 0 instead.
        val key = ctrHmac(PREFIXED, keyBytes(16), keyBytes(32), 0x01020304)!!
        assertArrayEquals(byteArrayOf(1, 1, 2, 3, 4), key.outputPrefix.data)
        assertEquals(0x01020304, key.id)
        assertArrayEquals(byteArrayOf(0, 1, 2, 3, 4), ctrHmac(LEGACY_PREFIXED, keyBytes(16), keyBytes(32), 0x01020304)!!.outputPrefix.data)
        assertEquals(0, ctrHmac(NO_PREFIX, keyBytes(16), keyBytes(32), null)!!.outputPrefix.data.size)
    }

    @Test
    fun ctrHmacKeyRefusesMismatchedMaterialAndIds() {
        // Each case breaks one rule: a 24-byte AES key against 16, a 16-byte HMAC key against 32,
        // PREFIXED with no ID, NO_PREFIX with one, no HMAC material, and no parameters.
        val refusals = listOf(
            ctrHmac(PREFIXED, keyBytes(24), keyBytes(32), 7) to "AES key size mismatch",
            ctrHmac(PREFIXED, keyBytes(16), keyBytes(16), 7) to "HMAC key size mismatch",
            ctrHmac(PREFIXED, keyBytes(16), keyBytes(32), null) to "Cannot create key without ID requirement with parameters with ID requirement",
            ctrHmac(NO_PREFIX, keyBytes(16), keyBytes(32), 7) to "Cannot create key with ID requirement with parameters without ID requirement",
            ctrHmac(PREFIXED, keyBytes(16), null, 7) to "Cannot build without key material",
            SecureStorageCipher(16, false).buildCtrHmacKey() to "Cannot build without parameters"
        )
        assertTrue(refusals.all { it.first == null })
        // Comparing the whole log shows that each refusal logged exactly one message, in case
        // order.
        assertEquals(refusals.map { it.second }, ShadowLog.getLogsForTag("FlutterSecureStorage").map { it.msg })
    }

    @Test
    fun aeadBuilderMakesBothParameterTypes() {
        val builder = SecureStorageCipher(15, false)
        builder.setKeySize(32)
        // The defaults come out as a 12-byte IV and a 16-byte tag.
        builder.setDefaultIvSize()
        builder.setDefaultTagSize()
        builder.fourth = PREFIXED
        assertEquals(IvAeadParameters(32, 12, 16, PREFIXED), builder.buildIvAeadParameters())
        assertEquals(TaggedAeadParameters(32, 12, 16, PREFIXED), builder.buildTaggedAeadParameters())
    }

    @Test
    fun aeadBuilderRefusesBadSizesAndReportsTheFirstMissingSlot() {
        val builder = SecureStorageCipher(15, false)
        // A refused size throws from its setter and leaves the slot unset, so the build still
        // reports the key size as missing.
        assertThrows(InvalidAlgorithmParameterException::class.java) { builder.setKeySize(20) }
        assertThrows(GeneralSecurityException::class.java) { builder.setIvSize(13) }
        assertNull(builder.buildIvAeadParameters())
        assertEquals("Key size is not set", lastError())
        builder.setKeySize(16)
        assertNull(builder.buildIvAeadParameters())
        assertEquals("IV size is not set", lastError())
        // With the IV still unset, the tagged build reports the variant first, so its checks run
        // in a different order from the IV build.
        assertNull(builder.buildTaggedAeadParameters())
        assertEquals("Variant is not set", lastError())
        builder.setIvSize(16)
        builder.fourth = NO_PREFIX
        assertNull(builder.buildTaggedAeadParameters())
        assertEquals("Tag size is not set", lastError())
    }

    /**
     * One object can register as both parser kinds. As a plain class it is equal only to itself.
     */
    private class Parser(override val serializationIdentifier: String) : ParametersParser, KeyParser

    @Test
    fun registryBuilderKeepsTheFirstParserOfAKey() {
        val parametersParsers = HashMap<SerializationKey, ParametersParser>()
        val keyParsers = HashMap<SerializationKey, KeyParser>()
        // The registry's maps stay empty throughout, so the builder fills maps of its own, read
        // back through second and fourth.
        val builder = SecureStorageCipher(SerializationRegistry(emptyMap(), parametersParsers, emptyMap(), keyParsers))
        val aes = Parser("aes")
        // Registering the same object again, or as a key parser, logs nothing.
        builder.registerParser(aes)
        builder.registerParser(aes)
        builder.registerKeyParser(aes)
        assertTrue(ShadowLog.getLogsForTag("FlutterSecureStorage").isEmpty())

        // A new Parser with the same identifier is not equal to the first, so it is refused with a
        // log message and the first one stays.
        builder.registerParser(Parser("aes"))
        assertTrue(lastError().startsWith("Attempt to register non-equal parser for already existing object of type: "))
        builder.registerKeyParser(Parser("aes"))
        assertEquals(2, ShadowLog.getLogsForTag("FlutterSecureStorage").size)

        // Parameters parsers are filed under SerializedParameters and key parsers under Binding,
        // each with the parser's identifier.
        assertSame(aes, (builder.second as Map<*, *>)[SerializationKey(SerializedParameters::class.java, "aes")])
        assertSame(aes, (builder.fourth as Map<*, *>)[SerializationKey(Binding::class.java, "aes")])
        assertTrue(parametersParsers.isEmpty() && keyParsers.isEmpty())
    }
}
