/*
 * Keeps the latest consent values and answers per-vendor consent questions. A private
 * ConsentListener, registered with the ConsentReader at construction, stores each reported TC,
 * additional consent and US privacy string and GDPR flag in atomic holders, and passes the TC and
 * additional consent strings to their decoders. The getters and hasTcConsent/hasAcConsent then
 * read that state. init() is forwarded to the reader so it starts reporting later changes.
 */
package com.drabenex.xmediator.consent

import android.content.Context
import com.drabenex.xmediator.consent.domain.ConsentDecoder
import com.drabenex.xmediator.consent.domain.ConsentListener
import com.drabenex.xmediator.consent.domain.ConsentReader
import com.drabenex.xmediator.consent.domain.ConsentResolver
import com.drabenex.xmediator.consent.infrastructure.ACConsentDecoder
import com.drabenex.xmediator.consent.infrastructure.DefaultConsentReader
import com.drabenex.xmediator.consent.infrastructure.TCConsentDecoder
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

internal class ConsentResolverInternal(
    context: Context,
    private val consentReader: ConsentReader = DefaultConsentReader(context),
    private val tcConsentDecoder: ConsentDecoder = TCConsentDecoder(),
    private val acConsentDecoder: ConsentDecoder = ACConsentDecoder(),
) : ConsentResolver {

    private val tcStringRef = AtomicReference<String?>(null)
    private val acStringRef = AtomicReference<String?>(null)
    /**
     * -1 marks a GDPR flag that has not been reported yet.
     */
    private val gdprAppliesRef = AtomicInteger(-1)
    private val usPrivacyStringRef = AtomicReference<String?>(null)

    override val tcString: String? get() = tcStringRef.get()
    override val acString: String? get() = acStringRef.get()
    override val usPrivacyString: String? get() = usPrivacyStringRef.get()
    override val gdprApplies: Int get() = gdprAppliesRef.get()

    /**
     * With the default decoders, null means no usable string is held, which is distinct from a
     * refused vendor (false).
     */
    override fun hasTcConsent(vendorId: Int): Boolean? = tcConsentDecoder.hasConsent(vendorId)
    override fun hasAcConsent(vendorId: Int): Boolean? = acConsentDecoder.hasConsent(vendorId)

    override fun init() = consentReader.init()

    private val consentListener = object : ConsentListener {

        override fun onUpdatedTcString(consent: String?) = tcStringRef.set(consent)
            .also { tcConsentDecoder.setConsent(consent) }

        override fun onUpdatedAcConsent(consent: String?) = acStringRef.set(consent)
            .also { acConsentDecoder.setConsent(consent) }

        override fun onUpdatedGdprApplies(applies: Int) =
            gdprAppliesRef.set(applies)

        override fun onUpdatedUsPrivacy(consent: String?) = usPrivacyStringRef.set(consent)
    }

    /**
     * Must stay below consentListener: Kotlin runs initializers in declaration order, so above it
     * the listener field would still be null here.
     */
    init {
        consentReader.setConsentListener(consentListener)
    }
}
