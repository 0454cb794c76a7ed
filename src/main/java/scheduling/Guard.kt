package scheduling

/** A guard that hands out the guard to use for the next piece of work. */
fun interface Guard {
    /**
     * May return a new guard on each call rather than itself.
     */
    fun get(): Guard
}
