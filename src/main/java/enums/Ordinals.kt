/*
 * Returns an enum constant's zero-based ordinal for callers holding any enum.
 */
package enums

object Ordinals {
    @JvmStatic
    fun ordinal(value: Enum<*>): Int = value.ordinal
}
