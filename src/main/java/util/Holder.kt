package util

/** Holds one value. */
class Holder(@JvmField var value: Any?)
