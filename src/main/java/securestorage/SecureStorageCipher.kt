/*
 * Groups several unrelated roles into one class whose four untyped slots, first to fourth, mean
 * different things depending on the kind each constructor sets. Kind 13 is an AES-GCM storage
 * cipher. Its constructor loads a 32-byte key wrapped in shared preferences, or creates and stores
 * one, and encrypt and decrypt add or strip a 12-byte nonce. Other kinds serve as a migration
 * result callback, a serialization registry, a messaging channel wrapper, a run-once data-store
 * initializer, MAC and AEAD parameter builders, a text-to-spannable converter and an injection
 * factory. Methods cast the slots to the types their own constructor stored, so calling a method
 * on an instance of another kind usually fails with a ClassCastException or sees null.
 */
package securestorage

import android.content.Context
import android.content.pm.PackageManager
import android.text.SpannableString
import android.text.style.LocaleSpan
import android.text.style.TtsSpan
import android.text.style.URLSpan
import android.util.Base64
import android.util.Log

import aead.AeadVariant
import aead.CtrHmacKey
import aead.CtrHmacParameters
import aead.IvAeadParameters
import aead.TaggedAeadParameters

import bridge.MethodRequest

import bytes.ByteSequence

import channels.Channels

import cipher.StorageCipher

import collections.Lists

import datastore.CompletionListener
import datastore.DataState
import datastore.DataStoreEngine
import datastore.MessageConsumer
import datastore.MigrationBlock
import datastore.ScopeCompletion

import enums.Ordinals

import events.EventSource

import inject.ValueProvider

import io.flutter.embedding.engine.FlutterJNI
import io.flutter.view.LocaleStringAttribute
import io.flutter.view.StringAttribute

import java.io.File
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.ArrayDeque
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.Executor

import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import jobs.Completable
import jobs.HandlerAdapter
import jobs.Incomplete
import jobs.JobBase
import jobs.JobKeys
import jobs.Scope

import loader.NativeHelper

import mac.MacHashType
import mac.MacParameters
import mac.MacVariant

import messaging.Codec
import messaging.MessageHandler
import messaging.Messenger
import messaging.ReplyAdapter
import messaging.ReplyCallback

import provider.InstanceFactory

import queue.TaskQueue

import reporting.ErrorReporter

import routing.Route

import scheduling.Guard

import serialization.Binding
import serialization.KeyParser
import serialization.ParametersParser
import serialization.PrefixUtil
import serialization.SerializationKey
import serialization.SerializationRegistry
import serialization.SerializedParameters

import storage.Errors
import storage.ResultCallback
import storage.SecureStorage
import storage.StorageOptions

import sync.SuspendLock

import tracing.TraceConfig

import util.Holder

/**
 * Holds up to four values whose meaning depends on [kind].
 */
class SecureStorageCipher :
    StorageCipher,
    ResultCallback,
    InstanceFactory {

    /**
     * Set once by the constructor and never changed; it picks which slot meanings apply, for
     * example 13 for the storage cipher, 3 for the serialization registry and 12 for the migration
     * callback.
     */
    @JvmField
    val kind: Int

    /**
     * Holds the preferences file name for kind 13, the channel name for kind 6, the SuspendLock
     * for kind 1 and the parameters-serializer map for kind 3; the parameter builders and
     * setKeySize use it for the key size.
     */
    @JvmField
    var first: Any? = null

    /**
     * Holds the GCM Cipher for kind 13, the Messenger for kind 6, the completion job for kind 1
     * and the parser map for registerParser; setIvSize writes here, and hasWakeLockPermission
     * caches its Boolean here.
     */
    @JvmField
    var second: Any? = null

    /**
     * Holds the SecureRandom that kind 13 uses for nonces, the final ResultCallback for kind 12
     * and the task list for kind 1; setDefaultTagSize writes here, and hasNetworkStatePermission
     * caches its Boolean here.
     */
    @JvmField
    var third: Any? = null

    /**
     * Holds the AES SecretKeySpec for kind 13, the SecureStorage for kind 12, the DataStoreEngine
     * for kind 1, the key-parser map for kind 3 and the optional TaskQueue for kind 6.
     */
    @JvmField
    var fourth: Any? = null

    @Throws(
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    constructor(context: Context, aesCipher: Cipher?, options: StorageOptions) {
        kind = 13
        // The name selects the preferences file that holds the wrapped key; deleteAll later
        // reopens the same file through first.
        val secureStorageName = options.preferencesName()
        first = secureStorageName

        val sRandom = SecureRandom()
        third = sRandom

        // The given cipher only wraps or unwraps the stored AES key in this constructor; it must
        // already be initialised for that direction, because doFinal is called on it directly.
        val cipher = aesCipher ?: Cipher.getInstance(TRANSFORMATION_AES_GCM)

        val preferences = context.getSharedPreferences(secureStorageName, Context.MODE_PRIVATE)
        // A null result means no key has been stored yet, or deleteAll removed it, so a new key is
        // generated below.
        val keyPreferenceLookup = preferences.getString(AES_KEY_ALIAS, null)

        val aesKey: SecretKeySpec
        if (keyPreferenceLookup != null) {
            // Base64.DEFAULT matches the encoding used when the key was saved in the else branch.
            val encryptedKey = Base64.decode(keyPreferenceLookup, Base64.DEFAULT)

            // If unwrapping fails, for example with BadPaddingException, the exception leaves the
            // constructor and no instance is built.
            val key = cipher.doFinal(encryptedKey)

            aesKey = SecretKeySpec(key, KEY_ALGORITHM_AES)
        } else {
            // KEY_SIZE is 32 bytes, which makes this an AES-256 key.
            val key = ByteArray(KEY_SIZE)
            sRandom.nextBytes(key)

            aesKey = SecretKeySpec(key, KEY_ALGORITHM_AES)

            // Only the wrapped form is saved; the raw key stays in memory in fourth.
            val encryptedKey = cipher.doFinal(key)
            val editor = preferences.edit()
            editor.putString(AES_KEY_ALIAS, Base64.encodeToString(encryptedKey, Base64.DEFAULT))
            // apply() writes asynchronously, but the key can be used at once because it is already
            // held in aesKey.
            editor.apply()
        }
        fourth = aesKey
        // This Cipher is separate from the wrapping cipher and is re-initialised by every encrypt
        // and decrypt call, so calls on one instance must not overlap.
        second = Cipher.getInstance(TRANSFORMATION_AES_GCM)
    }

    /**
     * Sets all slots as given; get() uses it to build kind 10 instances.
     */
    constructor(first: Any?, second: Any?, third: Any?, fourth: Any?, kind: Int) {
        this.kind = kind
        this.first = first
        this.second = second
        this.third = third
        this.fourth = fourth
    }

    /**
     * Only kind is set and every slot stays null.
     */
    constructor(kind: Int, flag: Boolean) {
        this.kind = kind
    }

    /**
     * Kind 2 stores the scope, the consumer, a channel with capacity Int.MAX_VALUE and a
     * Holder(1).
     */
    constructor(scope: Scope, onComplete: CompletionListener, consumer: MessageConsumer) {
        kind = 2
        first = scope
        second = consumer
        third = Channels.create(Int.MAX_VALUE, null, 6)
        fourth = Holder(1)
        // Only when the scope's context has a job is a completion handler attached, so that
        // onComplete runs with this instance when the job finishes.
        val job = scope.context().get(JobKeys.JOB) as JobBase?
        if (job != null) {
            val completion = ScopeCompletion(onComplete, this)
            job.onCompletion(true, HandlerAdapter(1, completion))
        }
    }

    /**
     * HashMap copies of the registry's four maps, so later registerParser or registerKeyParser
     * calls change only this instance's maps.
     */
    constructor(registry: SerializationRegistry) {
        kind = 3
        first = HashMap(registry.parametersSerializers)
        second = HashMap(registry.parametersParsers)
        third = HashMap(registry.keySerializers)
        fourth = HashMap(registry.keyParsers)
    }

    /**
     * The name goes to first and the messenger to second; send and setMessageHandler read them in
     * that layout.
     */
    constructor(messenger: Messenger, name: String?, codec: Codec, taskQueue: TaskQueue?) {
        kind = 6
        second = messenger
        first = name
        third = codec
        fourth = taskQueue
    }

    /**
     * Kind 3 starts with four empty maps and kind 7 with a set and two helpers. Every other kind,
     * including the kind 0 singleton, gets null slots and an empty ArrayDeque in fourth.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            3 -> {
                first = HashMap<Any?, Any?>()
                second = HashMap<Any?, Any?>()
                third = HashMap<Any?, Any?>()
                fourth = HashMap<Any?, Any?>()
            }

            7 -> {
                val libraryHelper = NativeHelper(14)
                val pathHelper = NativeHelper(13)
                first = HashSet<Any?>()
                second = libraryHelper
                third = pathHelper
            }

            else -> {
                first = null
                second = null
                third = null
                fourth = ArrayDeque<Any?>()
            }
        }
    }

    /**
     * Kind 1 drives runOnce: first is the lock, second the completion flag, third the tasks and
     * fourth the store.
     */
    constructor(store: DataStoreEngine, tasks: List<*>?) {
        kind = 1
        fourth = store
        first = SuspendLock()
        // A completable job with no parent; runOnce treats its Incomplete state as "not yet
        // initialised".
        val done: JobBase = Completable(true)
        done.attachParent(null)
        second = done
        third = Lists.copyOf(tasks)
    }

    constructor(name: String?, values: Array<String>?, extra: String?, route: Route?) {
        kind = 5
        first = name
        second = values
        fourth = extra
        third = route
    }

    /**
     * Kind 12 is the migration result callback: onSuccess and onFailure read the request, the
     * final callback and the storage from these slots.
     */
    constructor(storage: SecureStorage, request: MethodRequest, callback: ResultCallback, name: String?) {
        kind = 12
        fourth = storage
        second = request
        third = callback
        first = name
    }

    companion object {
        @JvmField
        var instance: SecureStorageCipher? = null

        @JvmStatic
        fun getInstance(): SecureStorageCipher {
            synchronized(SecureStorageCipher::class.java) {
                if (instance == null) {
                    instance = SecureStorageCipher(0)
                }
                return instance!!
            }
        }

        private const val KEY_ALGORITHM_AES: String = "AES"
        private const val TRANSFORMATION_AES_GCM = "AES/GCM/NoPadding"
        private const val KEY_SIZE: Int = 32
        /**
         * Each ciphertext starts with this many nonce bytes, and decrypt reads exactly this many
         * from the front.
         */
        private const val GCM_NONCE_LENGTH = 12
        /**
         * Tag length in bytes; GCMParameterSpec takes bits, so the code passes 16 * 8 = 128.
         */
        private const val GCM_TAG_LENGTH = 16

        /**
         * The preferences key under which the wrapped AES key is stored and which deleteAll
         * removes.
         */
        private const val AES_KEY_ALIAS: String = "BVGqbjeMtyjY0rCRpg3O2UKPiclYoIQYtV4RxXVVrcE0mIIryRXOQOhSOEPdI"
    }

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class
    )
    /**
     * Returns the nonce followed by the GCM output, which is the ciphertext with the 16-byte tag
     * appended; a 5-byte input gives 12 + 5 + 16 = 33 bytes.
     */
    override fun encrypt(input: ByteArray): ByteArray {
        val nonce = ByteArray(GCM_NONCE_LENGTH)
        (third as SecureRandom).nextBytes(nonce)
        // A new random nonce on every call keeps each key and nonce pair distinct, which GCM
        // requires.
        val spec = GCMParameterSpec(GCM_TAG_LENGTH * 8, nonce)

        val cipher = second as Cipher
        // Re-initialising on each call resets the shared cipher with the new nonce before doFinal.
        cipher.init(Cipher.ENCRYPT_MODE, fourth as SecretKeySpec, spec)
        val cipherText = cipher.doFinal(input)

        val encrypted = ByteArray(nonce.size + cipherText.size)
        System.arraycopy(nonce, 0, encrypted, 0, nonce.size)
        System.arraycopy(cipherText, 0, encrypted, nonce.size, cipherText.size)

        return encrypted
    }

    /**
     * Removes only the wrapped-key entry. A later kind 13 construction then generates a new key,
     * and data encrypted under the old key can no longer be decrypted.
     */
    override fun deleteAll(context: Context) {
        context.getSharedPreferences(first as String?, Context.MODE_PRIVATE)
            .edit()
            .remove(AES_KEY_ALIAS)
            .apply()
    }

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class
    )
    override fun decrypt(input: ByteArray): ByteArray {
        // Splits the input produced by encrypt: the first 12 bytes are the nonce and the rest is
        // the ciphertext with its tag.
        val nonce = ByteArray(GCM_NONCE_LENGTH)
        System.arraycopy(input, 0, nonce, 0, nonce.size)

        // An input shorter than 12 bytes makes this size negative and throws before any
        // decryption; for a 33-byte input the size is 21, which yields 5 plaintext bytes.
        val cipherText = ByteArray(input.size - GCM_NONCE_LENGTH)
        System.arraycopy(input, nonce.size, cipherText, 0, cipherText.size)

        val spec = GCMParameterSpec(GCM_TAG_LENGTH * 8, nonce)

        val cipher = second as Cipher
        cipher.init(Cipher.DECRYPT_MODE, fourth as SecretKeySpec, spec)

        // doFinal checks the tag, so a changed input or a different key throws
        // AEADBadTagException, which is a BadPaddingException, instead of returning data.
        return cipher.doFinal(cipherText)
    }

    override fun onSuccess(result: Any?) {
        // Marks the request as migrated before reporting success, and passes a null result to the
        // waiting callback.
        Log.i("FlutterSecureStorage", "Data migration completed successfully!")
        SecureStorage.markMigrated(second as MethodRequest)
        (third as ResultCallback).onSuccess(null)
    }

    override fun onFailure(e: Exception) {
        val onFinish = third as ResultCallback
        val request = second as MethodRequest
        Log.e("FlutterSecureStorage", "Data migration failed: ${e.message}", e)

        // If resetOnError is enabled, wipe everything
        val manager = fourth as SecureStorage
        // With resetOnError, all data is deleted and the request is still marked migrated;
        // deleteAll receives onFinish to report the outcome, so this branch returns without
        // calling onFailure.
        if (manager.config.resetOnError) {
            Log.w("FlutterSecureStorage", "resetOnError is enabled. Deleting all data as fallback...")
            manager.deleteAll(request, onFinish)
            SecureStorage.markMigrated(request)
            return
        }
        // Otherwise, report the error
        Log.e("FlutterSecureStorage", "Set resetOnError=true to automatically delete data after migration failure.")
        // The original exception is kept as the cause, and the message includes the value in
        // first.
        onFinish.onFailure(
            Exception(
                "Migration failed after algorithm change ($first). " +
                        "Enable resetOnError=true or call deleteAll().",
                e
            )
        )
    }

    fun toSpannable(): SpannableString? {
        // The text can be `null`
        if (first == null) {
            return null
        }
        val text = first as String

        // Builds the text from first, adds the ranged spans from the list in second, then a URL
        // span from fourth and a locale span from third, both covering the whole text.
        val spannable = SpannableString(text)

        val spans = second as List<*>?
        if (spans != null) {
            @Suppress("UNCHECKED_CAST")
            for (attributedString in spans as List<StringAttribute>) {
                // Ordinal 0 adds a verbatim TtsSpan and ordinal 1 a LocaleSpan over the
                // attribute's start-to-end range; all other types add nothing. Every span uses
                // flags 0.
                when (Ordinals.ordinal(attributedString.type)) {
                    0 -> {
                        val ttsSpan = TtsSpan.Builder<TtsSpan.Builder<*>>(TtsSpan.TYPE_VERBATIM).build()
                        spannable.setSpan(
                            ttsSpan,
                            attributedString.start,
                            attributedString.end,
                            0
                        )
                    }

                    1 -> {
                        // Attributes with ordinal 1 must be LocaleStringAttribute instances for
                        // this cast to succeed.
                        val identifier = (attributedString as LocaleStringAttribute).locale
                        val locale = Locale.forLanguageTag(identifier)
                        spannable.setSpan(
                            LocaleSpan(locale),
                            attributedString.start,
                            attributedString.end,
                            0
                        )
                    }

                    else -> {}
                }
            }
        }

        // Null or empty values add no URL span; otherwise one URLSpan covers index 0 to
        // text.length.
        val uri = fourth as String?
        if (uri != null && !uri.isEmpty()) {
            spannable.setSpan(
                URLSpan(uri),
                0,
                text.length,
                0
            )
        }

        // The whole-text locale comes from third and is added after the ranged locale spans, with
        // the same null or empty check as the URL.
        val locale = third as String?
        if (locale != null && !locale.isEmpty()) {
            spannable.setSpan(
                LocaleSpan(Locale.forLanguageTag(locale)),
                0,
                text.length,
                0
            )
        }

        return spannable
    }

    @Throws(GeneralSecurityException::class)
    fun buildHmacParameters(): MacParameters? {
        // Checks run in the order key size, tag size, hash type, variant; the first missing value
        // is reported through Errors.fail and null is returned.
        val keySize = first as Int?
        if (keySize == null) {
            Errors.fail("key size is not set")
            return null
        }
        if (second == null) {
            Errors.fail("tag size is not set")
            return null
        }
        if (third == null) {
            Errors.fail("hash type is not set")
            return null
        }
        if (fourth == null) {
            Errors.fail("variant is not set")
            return null
        }
        // Key sizes below 16 bytes throw InvalidAlgorithmParameterException, while tag-size
        // problems below throw a plain GeneralSecurityException.
        if (keySize < 16) {
            throw InvalidAlgorithmParameterException(
                String.format(
                    "Invalid key size in bytes %d; must be at least 16 bytes",
                    keySize
                )
            )
        }
        val tagSize = second as Int
        val hashType = third as MacHashType
        // The tag size must be at least 10 bytes and at most the digest length of the chosen hash:
        // 20 for SHA1, 28 for SHA224, 32 for SHA256, 48 for SHA384 and 64 for SHA512. With SHA256,
        // 32 passes and 33 throws.
        if (tagSize < 10) {
            throw GeneralSecurityException(
                String.format(
                    "Invalid tag size in bytes %d; must be at least 10 bytes",
                    tagSize
                )
            )
        }
        if (hashType === MacHashType.SHA1) {
            if (tagSize > 20) {
                throw GeneralSecurityException(
                    String.format(
                        "Invalid tag size in bytes %d; can be at most 20 bytes for SHA1",
                        tagSize
                    )
                )
            }
        } else if (hashType === MacHashType.SHA224) {
            if (tagSize > 28) {
                throw GeneralSecurityException(
                    String.format(
                        "Invalid tag size in bytes %d; can be at most 28 bytes for SHA224",
                        tagSize
                    )
                )
            }
        } else if (hashType === MacHashType.SHA256) {
            if (tagSize > 32) {
                throw GeneralSecurityException(
                    String.format(
                        "Invalid tag size in bytes %d; can be at most 32 bytes for SHA256",
                        tagSize
                    )
                )
            }
        } else if (hashType === MacHashType.SHA384) {
            if (tagSize > 48) {
                throw GeneralSecurityException(
                    String.format(
                        "Invalid tag size in bytes %d; can be at most 48 bytes for SHA384",
                        tagSize
                    )
                )
            }
        } else if (hashType === MacHashType.SHA512) {
            if (tagSize > 64) {
                throw GeneralSecurityException(
                    String.format(
                        "Invalid tag size in bytes %d; can be at most 64 bytes for SHA512",
                        tagSize
                    )
                )
            }
        } else {
            // Any other hash type goes to Errors.fail and null is returned.
            Errors.fail("unknown hash type; must be SHA256, SHA384 or SHA512")
            return null
        }
        // The variant in fourth is passed through without checks.
        return MacParameters(keySize, tagSize, fourth as MacVariant, hashType)
    }

    fun buildCtrHmacKey(): CtrHmacKey? {
        // Builds the key only when parameters and both key holders are present, both key lengths
        // match the sizes the parameters declare, and the ID in fourth is present exactly when the
        // parameters require one.
        val parameters = first as CtrHmacParameters?
        if (parameters != null) {
            val aesKeyBytes = second as Holder?
            if (aesKeyBytes != null) {
                val hmacKeyBytes = third as Holder?
                if (hmacKeyBytes != null) {
                    // For example, parameters with aesKeySize 16 and a 32-byte AES key fail with
                    // "AES key size mismatch".
                    if (parameters.aesKeySize == (aesKeyBytes.value as ByteSequence).data.size) {
                        if (parameters.hmacKeySize == (hmacKeyBytes.value as ByteSequence).data.size) {
                            if (parameters.hasIdRequirement() && fourth == null) {
                                Errors.fail("Cannot create key without ID requirement with parameters with ID requirement")
                                return null
                            }
                            if (!parameters.hasIdRequirement() && fourth != null) {
                                Errors.fail("Cannot create key with ID requirement with parameters without ID requirement")
                                return null
                            }
                            val variant = parameters.variant
                            val outputPrefix: ByteSequence
                            // NO_PREFIX uses the empty prefix, PREFIXED builds a prefix from the
                            // ID and LEGACY_PREFIXED builds a legacy prefix from it; any other
                            // variant is reported and yields null.
                            if (variant === AeadVariant.NO_PREFIX) {
                                outputPrefix = PrefixUtil.EMPTY_PREFIX
                            } else if (variant === AeadVariant.PREFIXED) {
                                outputPrefix = PrefixUtil.outputPrefix(fourth as Int)
                            } else {
                                if (variant !== AeadVariant.LEGACY_PREFIXED) {
                                    ErrorReporter.reportUnknown(
                                        parameters.variant,
                                        "Unknown AesCtrHmacAeadParameters.Variant: "
                                    )
                                    return null
                                }
                                outputPrefix = PrefixUtil.legacyOutputPrefix(fourth as Int)
                            }
                            return CtrHmacKey(
                                parameters,
                                aesKeyBytes,
                                hmacKeyBytes,
                                outputPrefix,
                                fourth as Int?
                            )
                        }
                        Errors.fail("HMAC key size mismatch")
                        return null
                    }
                    Errors.fail("AES key size mismatch")
                    return null
                }
            }
            // Reached when either key holder is null.
            Errors.fail("Cannot build without key material")
        } else {
            Errors.fail("Cannot build without parameters")
        }
        return null
    }

    override fun get(): Any {
        // Each call resolves all four providers again and builds a new kind 10 instance, so
        // nothing is cached here; the Guard's value is passed on as it is.
        val executor = (first as ValueProvider).get() as Executor
        val eventSource = (second as ValueProvider).get() as EventSource
        val guard = (third as Guard).get()
        val secondEventSource = (fourth as ValueProvider).get() as EventSource
        return SecureStorageCipher(executor, eventSource, guard, secondEventSource, 10)
    }

    fun buildIvAeadParameters(): IvAeadParameters? {
        // The checks run in the order key size, IV size in second, variant in fourth, tag size in
        // third; the first missing value is reported and null is returned.
        val keySize = first as Int?
        if (keySize != null) {
            if (second != null) {
                if (fourth != null) {
                    if (third != null) {
                        return IvAeadParameters(keySize, second as Int, third as Int, fourth as AeadVariant)
                    }
                    Errors.fail("Tag size is not set")
                } else {
                    Errors.fail("Variant is not set")
                }
            } else {
                Errors.fail("IV size is not set")
            }
        } else {
            Errors.fail("Key size is not set")
        }
        return null
    }

    fun buildTaggedAeadParameters(): TaggedAeadParameters? {
        // Same arguments as buildIvAeadParameters, but the variant is checked before the IV size,
        // so a different message can come first when several values are missing.
        val keySize = first as Int?
        if (keySize != null) {
            if (fourth != null) {
                if (second != null) {
                    if (third != null) {
                        return TaggedAeadParameters(keySize, second as Int, third as Int, fourth as AeadVariant)
                    }
                    Errors.fail("Tag size is not set")
                } else {
                    Errors.fail("IV size is not set")
                }
            } else {
                Errors.fail("Variant is not set")
            }
        } else {
            Errors.fail("Key size is not set")
        }
        return null
    }

    // Loads the initial data, under the coordinator's lock when there are tasks to run
    suspend fun initializeData() {
        val store = fourth as DataStoreEngine
        val data: DataState
        val tasks = third as List<*>?
        if (tasks != null && !tasks.isEmpty()) {
            val coordinator = store.coordinator()
            // With tasks to run, the initial data comes from a MigrationBlock run under the
            // coordinator's lock.
            data = coordinator.withLock(MigrationBlock(store, this, null))
        } else {
            data = DataStoreEngine.readData(store, false)
        }
        // Both paths put the loaded data into the store's cache.
        store.cache.update(data)
    }

    fun nativeLibraryFile(context: Context): File {
        // mapLibraryName adds the platform prefix and suffix, for example libflutter.so on
        // Android, and getDir creates the private app_lib directory if it is missing.
        val libraryName = System.mapLibraryName("flutter")
        return File(context.getDir("lib", Context.MODE_PRIVATE), libraryName)
    }

    fun hasNetworkStatePermission(context: Context): Boolean {
        if (third == null) {
            // The result is cached in `third`, so a later change to the grant is not seen by this
            // instance.
            third = context.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") ==
                PackageManager.PERMISSION_GRANTED
        }
        // The hint is logged only when debug logging is enabled for the tag.
        if (!(third as Boolean) && Log.isLoggable("FirebaseMessaging", Log.DEBUG)) {
            Log.d(
                "FirebaseMessaging",
                "Missing Permission: android.permission.ACCESS_NETWORK_STATE this should normally be included by the manifest merger, but may needed to be manually added to your manifest"
            )
        }
        // Returns the cached result even when the log hint was skipped.
        return third as Boolean
    }

    fun hasWakeLockPermission(context: Context): Boolean {
        // Works the same way as the network check, but caches its Boolean in second.
        if (second == null) {
            second = context.checkCallingOrSelfPermission("android.permission.WAKE_LOCK") ==
                PackageManager.PERMISSION_GRANTED
        }
        if (!(second as Boolean) && Log.isLoggable("FirebaseMessaging", Log.DEBUG)) {
            Log.d(
                "FirebaseMessaging",
                "Missing Permission: android.permission.WAKE_LOCK this should normally be included by the manifest merger, but may needed to be manually added to your manifest"
            )
        }
        return second as Boolean
    }

    fun logFormatted(format: String, vararg args: Any?) {
        // Locale.US keeps number formatting the same on every device. The message is built on
        // every call but traced only when fourth holds a TraceConfig.
        val message = String.format(Locale.US, format, *args)
        if (fourth as TraceConfig? != null) {
            FlutterJNI.trace(message)
        }
    }

    @Throws(GeneralSecurityException::class)
    fun registerParser(parser: ParametersParser) {
        // The lookup key combines the SerializedParameters class with the parser's identifier, so
        // parsers with the same identifier collide.
        val identifier = SerializationKey(SerializedParameters::class.java, parser.serializationIdentifier)
        @Suppress("UNCHECKED_CAST")
        val registry = second as HashMap<Any?, Any?>
        if (registry.containsKey(identifier)) {
            val prev = registry[identifier] as ParametersParser
            // Registering an equal parser again does nothing; equality is checked in both
            // directions.
            if (prev == parser && parser == prev) {
                return
            }
            // A non-equal parser for an existing identifier is reported through Errors.failWith
            // and the existing entry is kept.
            Errors.failWith(identifier, "Attempt to register non-equal parser for already existing object of type: ")
            return
        }
        registry[identifier] = parser
    }

    @Throws(GeneralSecurityException::class)
    fun registerKeyParser(parser: KeyParser) {
        // Works like registerParser, but the key is built on Binding and the map is the key-parser
        // map in fourth.
        val identifier = SerializationKey(Binding::class.java, parser.serializationIdentifier)
        @Suppress("UNCHECKED_CAST")
        val keyRegistry = fourth as HashMap<Any?, Any?>
        if (keyRegistry.containsKey(identifier)) {
            val prev = keyRegistry[identifier] as KeyParser
            if (prev == parser && parser == prev) {
                return
            }
            Errors.failWith(identifier, "Attempt to register non-equal parser for already existing object of type: ")
            return
        }
        keyRegistry[identifier] = parser
    }

    // Runs the initialization at most once, guarded by the lock
    suspend fun runOnce() {
        val done = second as Completable
        // Fast path without the lock: once the job has left the Incomplete state, the call returns
        // at once.
        if (JobBase.STATE.get(done) !is Incomplete) {
            return
        }
        val lock = first as SuspendLock
        lock.lock()
        try {
            // Checked again under the lock, because another caller may have finished initialising
            // while this one waited.
            if (JobBase.STATE.get(done) is Incomplete) {
                initializeData()
                // Completed only after initializeData returns. If it throws, the job stays
                // incomplete so a later call tries again, and finally still releases the lock.
                done.complete(Unit)
            }
        } finally {
            lock.unlock(null)
        }
    }

    fun send(message: Any?, callback: ReplyCallback?) {
        (second as Messenger).send(
            first as String?,
            (third as Codec).encode(message),
            if (callback == null) null else ReplyAdapter(0, this, callback)
        )
    }

    fun setDefaultIvSize() {
        // Sets the 12-byte default, the same length as the GCM nonce used above.
        second = GCM_NONCE_LENGTH
    }

    @Throws(GeneralSecurityException::class)
    fun setIvSize(size: Int) {
        // Only 12 or 16 are accepted; any other value throws and leaves second unchanged.
        if (!(size == 12 || size == 16)) {
            throw GeneralSecurityException(
                String.format(
                    "Invalid IV size in bytes %d; acceptable values have 12 or 16 bytes",
                    size
                )
            )
        }
        second = size
    }

    @Throws(InvalidAlgorithmParameterException::class)
    fun setKeySize(size: Int) {
        // Only the three AES key lengths are accepted; any other value throws and leaves first
        // unchanged.
        if (size != 16 && size != 24 && size != 32) {
            throw InvalidAlgorithmParameterException(
                String.format(
                    "Invalid key size %d; only 16-byte, 24-byte and 32-byte AES keys are supported",
                    size
                )
            )
        }
        first = size
    }

    fun setMessageHandler(handler: MessageHandler?) {
        val name = first as String?
        val taskQueue = fourth as TaskQueue?
        val messenger = second as Messenger
        // With a task queue, the handler is registered to run on that queue. A null handler is
        // passed as null on both paths, which registers no binding for the name.
        if (taskQueue != null) {
            messenger.setHandlerOnQueue(name, if (handler != null) Binding(23, this, handler) else null, taskQueue)
            return
        }
        messenger.setHandler(name, if (handler != null) Binding(23, this, handler) else null)
    }

    fun setDefaultTagSize() {
        // Sets the 16-byte default, the same tag length that encrypt and decrypt use.
        third = GCM_TAG_LENGTH
    }
}
