package loader

/** A helper of the native library loader; [kind] says which. */
class NativeHelper(@JvmField val kind: Int)
