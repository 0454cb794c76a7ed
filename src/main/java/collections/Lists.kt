package collections

/**
 * The copy is shallow: its elements are the same objects as the original's.
 */
object Lists {
    /** A copy of [list], so later changes to it are not seen; null stays null. */
    @JvmStatic
    fun copyOf(list: List<*>?): List<*>? = list?.toList()
}
