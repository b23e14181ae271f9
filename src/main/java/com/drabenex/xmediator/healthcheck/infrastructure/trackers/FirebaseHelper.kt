package com.drabenex.xmediator.healthcheck.infrastructure.trackers

import java.lang.reflect.Method

/**
 * Helper class to interact with Firebase Crashlytics via reflection.
 *
 * This helper allows the library to use Firebase Crashlytics for crash reporting
 * if it's available in the host app, but it's not a mandatory dependency.
 */
internal class FirebaseHelper {

    /**
     * This is null when Crashlytics is absent or getInstance fails. Every call below then does
     * nothing or returns false.
     */
    private val firebaseInstance by lazy {
        try {
            val clazz = Class.forName("com.google.firebase.crashlytics.FirebaseCrashlytics")
            val method = clazz.getMethod("getInstance")
            method.invoke(null)
        } catch (e: Exception) {
            null
        }
    }

    private val setCustomKeyMethod by lazy {
        try {
            // Firebase.crashlytics.setCustomKey(key, value) requires 2 String params.
            firebaseInstance?.javaClass?.getMethod("setCustomKey", String::class.java, String::class.java)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * This is looked up again on each access, unlike the lazily cached setCustomKey method.
     */
    private val didCrashOnPreviousExecutionMethod: Method?
        get() = try {
            firebaseInstance?.javaClass?.getMethod("didCrashOnPreviousExecution")
        } catch (e: Exception) {
            null
        }

    fun didCrashOnPreviousExecution(): Boolean {
        return try {
            // A null or non-Boolean result counts as no crash.
            didCrashOnPreviousExecutionMethod?.invoke(firebaseInstance) as? Boolean ?: false
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Sets a custom key in Firebase Crashlytics.
     *
     * @param key The name of the key
     * @param value The value of the key
     */
    fun setCustomKey(key: String, value: String?) {
        // Failures from the reflective call are swallowed, so setting a key never throws here.
        kotlin.runCatching {
            setCustomKeyMethod?.invoke(firebaseInstance, key, value)
        }
    }
}
