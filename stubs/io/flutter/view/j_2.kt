// Stand-in for the Flutter engine's accessibility text ranges, which no registry serves: j_2 is one
// attributed range of a text, from a to b; c is its type. h_2 is a locale range, whose d is a language tag.
package io.flutter.view

open class j_2(@JvmField val a: Int, @JvmField val b: Int, @JvmField val c: Type) {
    /** Ordinal 0 spells the range out; ordinal 1 reads it in a locale. */
    enum class Type { SPELLOUT, LOCALE }
}

class h_2(a: Int, b: Int, @JvmField val d: String) : j_2(a, b, Type.LOCALE)
