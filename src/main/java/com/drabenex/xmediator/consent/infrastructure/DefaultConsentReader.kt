/*
 * Reads IAB consent values from the app's default SharedPreferences and pushes them to registered
 * ConsentListener observers. Each new listener gets a fresh read of all four stored values on the
 * IO coroutine scope, followed by callbacks for only those values that are set. After init()
 * registers this object as a preference listener, changes to any of the four keys are cached in
 * the atomic fields and fanned out to every observer. A wholesale clear resets all four to null or
 * -1. Other keys are ignored.
 */
package com.drabenex.xmediator.consent.infrastructure

import android.content.Context
import android.content.SharedPreferences
import com.drabenex.xmediator.consent.domain.ConsentListener
import com.drabenex.xmediator.consent.domain.ConsentReader
import com.drabenex.xmediator.consent.consent
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

internal class DefaultConsentReader(
    private val context: Context,
    private val coroutineScope: CoroutineScope = CoroutineScope(CoroutineDispatchers().IO)
) : ConsentReader, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Observers receive change events only; the initial snapshot goes only to the listener passed
     * to setConsentListener.
     */
    private var observers: MutableList<ConsentListener> = mutableListOf()

    private val tcString: AtomicReference<String?> = AtomicReference(null)
    private val acString: AtomicReference<String?> = AtomicReference(null)
    /**
     * -1 is the unset marker for the GDPR flag, matching the default used when the key is missing.
     */
    private val gdprApplies: AtomicInteger = AtomicInteger(-1)
    private val usPrivacyString: AtomicReference<String?> = AtomicReference(null)

    // The app's default SharedPreferences file
    private val sharedPreferences: SharedPreferences by lazy {
        context.applicationContext.getSharedPreferences(
            context.applicationContext.packageName + "_preferences",
            Context.MODE_PRIVATE
        )
    }

    /**
     * Without this call no later preference changes are delivered, though the initial values still
     * arrive through setConsentListener.
     */
    override fun init() {
        XMediatorLogger.debug(Category.consent) { "Listening for consent changes" }
        sharedPreferences.registerOnSharedPreferenceChangeListener(this)
    }

    override fun setConsentListener(consentListener: ConsentListener) {
        // The snapshot is read asynchronously, so the listener can receive its initial values
        // after this method has returned.
        setAndUpdateLastValues(consentListener)
        observers.add(consentListener)
    }

    private fun setAndUpdateLastValues(consentListener: ConsentListener) {
        coroutineScope.launch {
            setLastValues()
            informUpdates(consentListener)
        }
    }

    private fun informUpdates(consentListener: ConsentListener) {
        tcString.get()?.let {
            XMediatorLogger.debug(Category.consent) { "Informing TC string: $it" }
            consentListener.onUpdatedTcString(it)
        }
        acString.get()?.let {
            XMediatorLogger.debug(Category.consent) { "Informing additional consent: $it" }
            consentListener.onUpdatedAcConsent(it)
        }
        usPrivacyString.get()?.let {
            XMediatorLogger.debug(Category.consent) { "Informing US privacy string: $it" }
            consentListener.onUpdatedUsPrivacy(it)
        }
        // A missing GDPR flag stays -1 and is not sent, just as unset strings are skipped above,
        // so the listener keeps its own defaults.
        gdprApplies.get().takeIf { it != -1 }?.let { consentListener.onUpdatedGdprApplies(it) }
    }

    private fun setLastValues() {
        tcString.set(sharedPreferences.getString(IAB_TCF_TC_STRING, null))
        acString.set(sharedPreferences.getString(IAB_TCF_AC_CONSENT, null))
        usPrivacyString.set(sharedPreferences.getString(IAB_US_PRIVACY_STRING, null))
        gdprApplies.set(sharedPreferences.getInt(IAB_TCF_GDPR_APPLIES, -1))
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        // Android reports a clear() of the preferences file with a null key, which the else branch
        // handles.
        if (key != null) {
            when (key) {
                IAB_TCF_TC_STRING -> {
                    updateConsentValue(
                        sharedPreferences,
                        key,
                        tcString::set,
                        ConsentListener::onUpdatedTcString,
                    )
                }

                IAB_TCF_AC_CONSENT -> {
                    updateConsentValue(
                        sharedPreferences,
                        key,
                        acString::set,
                        ConsentListener::onUpdatedAcConsent,
                    )
                }

                IAB_US_PRIVACY_STRING -> {
                    updateConsentValue(
                        sharedPreferences,
                        key,
                        usPrivacyString::set,
                        ConsentListener::onUpdatedUsPrivacy,
                    )
                }

                IAB_TCF_GDPR_APPLIES -> {
                    // Read as an int, unlike the other three keys, with -1 when the key was
                    // removed.
                    val gdprAppliesFlag = sharedPreferences.getInt(key, -1)

                    XMediatorLogger.debug(Category.consent) { "$key changed: $gdprAppliesFlag" }

                    gdprApplies.set(gdprAppliesFlag)
                    observers.forEach { it.onUpdatedGdprApplies(gdprAppliesFlag) }
                }
            }
        } else {
            XMediatorLogger.debug(Category.consent) { "Consent preferences cleared" }
            tcString.set(null)
            gdprApplies.set(-1)
            usPrivacyString.set(null)
            acString.set(null)
            observers.forEach {
                it.onUpdatedTcString(null)
                it.onUpdatedGdprApplies(-1)
                it.onUpdatedUsPrivacy(null)
                it.onUpdatedAcConsent(null)
            }
        }
    }

    /**
     * Shared path for the three string keys. A removed key reads as null, which is cached and
     * passed on so observers drop the old value. setValue writes the matching atomic field and
     * informToObserver picks the listener callback, e.g. tcString::set with
     * ConsentListener::onUpdatedTcString.
     */
    private fun updateConsentValue(
        sharedPreferences: SharedPreferences,
        key: String,
        setValue: (String?) -> Unit,
        informToObserver: ConsentListener.(String?) -> Unit
    ) {
        val value = sharedPreferences.getString(key, null)
        XMediatorLogger.debug(Category.consent) { "$key changed: $value" }
        setValue(value)
        observers.forEach { it.informToObserver(value) }
    }

    private companion object {
        private const val IAB_TCF_TC_STRING = "IABTCF_TCString"
        private const val IAB_TCF_AC_CONSENT = "IABTCF_AddtlConsent"
        private const val IAB_TCF_GDPR_APPLIES = "IABTCF_gdprApplies"
        private const val IAB_US_PRIVACY_STRING = "IABUSPrivacy_String"

    }
}
