package serialization

import bytes.ByteSequence
import java.nio.ByteBuffer

/** The output prefixes that mark a key's ciphertexts and tags. */
object PrefixUtil {
    @JvmField
    val EMPTY_PREFIX = ByteSequence(ByteArray(0))

    /** 0x01, then [id] as 4 big-endian bytes. */
    @JvmStatic
    fun outputPrefix(id: Int): ByteSequence = prefix(1, id)

    /** 0x00, then [id] as 4 big-endian bytes. */
    @JvmStatic
    fun legacyOutputPrefix(id: Int): ByteSequence = prefix(0, id)

    /**
     * Always 5 bytes: first byte 1 with id 0x01020304 gives 01 01 02 03 04.
     */
    private fun prefix(first: Byte, id: Int) = ByteSequence(ByteBuffer.allocate(5).put(first).putInt(id).array())
}
