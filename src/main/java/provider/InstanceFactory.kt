package provider

/** Makes a new instance on each call. */
interface InstanceFactory {
    /**
     * Returns Any, so callers cast the result to the type they expect.
     */
    fun get(): Any
}
