package mac

import aead.AeadVariant

/**
 * In the tests, each hash's largest tag is its digest size: 20 bytes for SHA1 up to 64 for SHA512.
 */
enum class MacHashType { SHA1, SHA224, SHA256, SHA384, SHA512 }

/** A MAC's output prefix comes in the same variants as an AEAD's. */
typealias MacVariant = AeadVariant

/** Parameters of an HMAC key; sizes in bytes. */
data class MacParameters(val keySize: Int, val tagSize: Int, val variant: MacVariant, val hashType: MacHashType)
