package bytes

/** A run of bytes, such as key material or an output prefix. */
class ByteSequence(@JvmField val data: ByteArray)
