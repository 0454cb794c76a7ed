// Stand-in for the Flutter engine's FlutterJNI, which no registry serves: only the trace call that this
// library makes, writing to the Android log.
package io.flutter.embedding.engine

import android.util.Log

object FlutterJNI {
    /** The engine's trace call. */
    @JvmStatic
    fun trace(message: String) {
        Log.i("FlutterJNI", message)
    }
}
