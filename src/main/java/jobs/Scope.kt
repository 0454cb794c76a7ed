package jobs

/** Where work runs: its context maps keys such as [JobKeys.JOB] to values. */
class Scope(private val context: Map<Any, Any>) {
    /**
     * Returns the map that was passed in, not a copy.
     */
    fun context(): Map<Any, Any> = context
}

object JobKeys {
    /** The key of the scope's job, a [JobBase]. */
    const val JOB = "job"
}
