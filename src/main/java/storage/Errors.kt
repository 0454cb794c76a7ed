package storage

import android.util.Log

/** Reports a problem in the error log; the caller then gives up. */
object Errors {
    @JvmStatic
    fun fail(message: String) {
        // Every message goes under this one tag, which is the tag the tests read.
        Log.e("FlutterSecureStorage", message)
    }

    /** Reports [message] followed by [subject]. */
    @JvmStatic
    fun failWith(subject: Any?, message: String) = fail(message + subject)
}
