package reporting

import storage.Errors

/**
 * Only logs and never throws, so the caller must stop on its own.
 */
object ErrorReporter {
    /** Reports a [value] that the caller does not know, after [message]. */
    @JvmStatic
    fun reportUnknown(value: Any?, message: String) = Errors.failWith(value, message)
}
