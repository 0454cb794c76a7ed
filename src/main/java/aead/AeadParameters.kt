package aead

import bytes.ByteSequence
import util.Holder

/** How a key marks its ciphertexts: with no prefix, or with a prefix made from the key's ID. */
enum class AeadVariant { NO_PREFIX, PREFIXED, LEGACY_PREFIXED }

/** Parameters of an AES-CTR-HMAC AEAD key: both key sizes in bytes, and the variant. */
class CtrHmacParameters(val aesKeySize: Int, val hmacKeySize: Int, val variant: AeadVariant) {
    /** Every variant but NO_PREFIX puts the key's ID in its output prefix, so needs an ID. */
    fun hasIdRequirement(): Boolean = variant !== AeadVariant.NO_PREFIX
}

/** An AES-CTR-HMAC AEAD key: its parameters, the two keys' bytes, its output prefix and its ID. */
class CtrHmacKey(
    val parameters: CtrHmacParameters,
    val aesKey: Holder,
    val hmacKey: Holder,
    val outputPrefix: ByteSequence,
    val id: Int?
)

/** Parameters of an AEAD with a chosen IV size; sizes in bytes. */
data class IvAeadParameters(val keySize: Int, val ivSize: Int, val tagSize: Int, val variant: AeadVariant)

/** Parameters of an AEAD with a chosen tag size; sizes in bytes. */
data class TaggedAeadParameters(val keySize: Int, val ivSize: Int, val tagSize: Int, val variant: AeadVariant)
