// Stand-in for the Flutter engine's accessibility text ranges, which no registry serves: a StringAttribute is
// one attributed range of a text, from start to end, of a type. A LocaleStringAttribute names its language tag.
package io.flutter.view

open class StringAttribute(@JvmField val start: Int, @JvmField val end: Int, @JvmField val type: Type) {
    /** Ordinal 0 spells the range out; ordinal 1 reads it in a locale. */
    enum class Type { SPELLOUT, LOCALE }
}

class LocaleStringAttribute(start: Int, end: Int, @JvmField val locale: String) : StringAttribute(start, end, Type.LOCALE)
