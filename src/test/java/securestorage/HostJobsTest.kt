/*
 * Tests host-side forms of SecureStorageCipher: the shared instance, the native library path,
 * permission checks that keep their first answer, and trace messages formatted apart from the
 * default locale. It also covers the spans built for accessibility text, and a factory that builds
 * a new instance from its providers on each call.
 */
package securestorage

import android.Manifest.permission.ACCESS_NETWORK_STATE
import android.Manifest.permission.WAKE_LOCK
import android.text.style.LocaleSpan
import android.text.style.TtsSpan
import android.text.style.URLSpan
import android.util.Log
import events.EventSource
import inject.ValueProvider
import io.flutter.view.LocaleStringAttribute
import io.flutter.view.StringAttribute
import java.util.Locale
import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import scheduling.Guard
import tracing.TraceConfig

@RunWith(RobolectricTestRunner::class)
class HostJobsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun sharedInstanceIsOneKindZeroInstance() {
        // getInstance returns the same object on every call, and its kind is 0.
        val shared = SecureStorageCipher.getInstance()
        assertEquals(0, shared.kind)
        assertSame(shared, SecureStorageCipher.getInstance())
    }

    @Test
    fun nativeLibraryLiesInThePrivateLibFolder() {
        val library = SecureStorageCipher(7).nativeLibraryFile(context)
        // The library sits as libflutter.so in the app's private lib directory from getDir.
        assertEquals("libflutter.so", library.name)
        assertEquals(context.getDir("lib", 0), library.parentFile)
    }

    @Test
    fun permissionChecksAnswerFromTheGrantAndKeepTheAnswer() {
        ShadowLog.setLoggable("FirebaseMessaging", Log.DEBUG)
        shadowOf(context).denyPermissions(WAKE_LOCK, ACCESS_NETWORK_STATE)
        val checks = SecureStorageCipher(8, false)
        // While denied, the check answers false and logs one line naming the permission.
        assertFalse(checks.hasWakeLockPermission(context))
        assertTrue(ShadowLog.getLogsForTag("FirebaseMessaging").single().msg.contains(WAKE_LOCK))

        shadowOf(context).grantPermissions(WAKE_LOCK, ACCESS_NETWORK_STATE)
        // After the grant this instance still answers false because it kept its first answer,
        // while a new instance sees the grant.
        assertFalse(checks.hasWakeLockPermission(context))
        assertTrue(SecureStorageCipher(8, false).hasWakeLockPermission(context))
        assertTrue(checks.hasNetworkStatePermission(context))
        assertEquals(2, ShadowLog.getLogsForTag("FirebaseMessaging").size)
    }

    @Test
    fun traceMessagesReachTheEngineOnlyWithATraceConfig() {
        val before = Locale.getDefault()
        // Under the German locale, %.1f would print 1,5. The finally block restores the default so
        // later tests are unaffected.
        Locale.setDefault(Locale.GERMANY)
        try {
            SecureStorageCipher(null, null, null, null, 9).logFormatted("untraced %d", 1)
            SecureStorageCipher(null, null, null, TraceConfig(), 9).logFormatted("%.1f items", 1.5)
        } finally {
            Locale.setDefault(before)
        }
        // Only the traced instance logs, and it prints 1.5, so its formatting ignores the default
        // locale.
        assertEquals(listOf("1.5 items"), ShadowLog.getLogsForTag("FlutterJNI").map { it.msg })
    }

    @Test
    fun accessibilityTextGetsItsSpans() {
        val ranges = listOf(StringAttribute(0, 5, StringAttribute.Type.SPELLOUT), LocaleStringAttribute(6, 11, "fr-FR"))
        // A spell-out range and a locale range over "Hello World", plus a locale and a URL for the
        // whole text.
        val text = SecureStorageCipher("Hello World", ranges, "de-DE", "https://example.com", 4).toSpannable()!!

        val spelled = text.getSpans(0, text.length, TtsSpan::class.java).single()
        // The spell-out attribute becomes a verbatim TtsSpan over the same 0 to 5 range.
        assertEquals(TtsSpan.TYPE_VERBATIM, spelled.type)
        assertEquals(0 to 5, text.getSpanStart(spelled) to text.getSpanEnd(spelled))
        val locales = text.getSpans(0, text.length, LocaleSpan::class.java)
        // The range's locale covers 6 to 11 and the whole-text locale covers 0 to 11, listed in
        // that order.
        assertEquals(listOf("fr-FR" to (6 to 11), "de-DE" to (0 to 11)),
            locales.map { it.locale!!.toLanguageTag() to (text.getSpanStart(it) to text.getSpanEnd(it)) })
        val link = text.getSpans(0, text.length, URLSpan::class.java).single()
        assertEquals("https://example.com", link.url)
        assertEquals(0 to 11, text.getSpanStart(link) to text.getSpanEnd(link))

        // Without text there is nothing to span, so the result is null.
        assertNull(SecureStorageCipher(null, ranges, "de-DE", null, 4).toSpannable())
    }

    private class Source(val name: String) : EventSource

    /**
     * Each get() returns a new Guard, so instances can be told apart by their third slot.
     */
    private fun guard(): Guard = Guard { guard() }

    @Test
    fun factoryMakesANewKindTenInstanceFromItsProviders() {
        val factory = SecureStorageCipher(
            ValueProvider { Executor { it.run() } },
            ValueProvider { Source("second") },
            guard(),
            ValueProvider { Source("fourth") },
            11
        )
        val made = factory.get() as SecureStorageCipher
        val again = factory.get() as SecureStorageCipher
        assertEquals(10, made.kind)
        assertTrue(made.first is Executor && made.third is Guard)
        assertEquals("second" to "fourth", (made.second as Source).name to (made.fourth as Source).name)
        // Different second and third slots show that the providers and the guard are asked again
        // on every get().
        assertNotSame(made.second, again.second)
        assertNotSame(made.third, again.third)
    }
}
