/*
 * Stores consent through ConsentInformationRepository, then reads it through fresh repository
 * instances on the same data store, as after a restart. LocalCMPEnrichedConsentRepository joins
 * the stored consent with CMP values, one of them read from the app's default shared preferences.
 */
package com.drabenex.xmediator.core.domain.consent

import android.content.Context
import com.drabenex.xmediator.consent.ConsentResolverInternal
import com.drabenex.xmediator.core.api.entities.ConsentInformation
import com.drabenex.xmediator.core.di.xMediatorDataStore
import com.drabenex.xmediator.core.domain.cmp.CMPAutomationResult
import com.drabenex.xmediator.core.infrastructure.providers.ChildDirectedClearProcessorDefault
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConsentRepositoriesTest {

    private val application = RuntimeEnvironment.getApplication()

    /**
     * Each call builds a new repository on the app data store, so saved values reach later
     * instances only through that store.
     */
    private fun repository() = ConsentInformationRepository().apply { setDataStore(application.xMediatorDataStore) }

    @Test
    fun savedConsentIsReadAtTheNextStartAndEnrichedWithTheCmpValues() = runBlocking {
        repository().run {
            save(ConsentInformation(hasUserConsent = true, isChildDirected = true))
            save(CMPAutomationResult(CMPAutomationResult.StatusCode.ConsentGathered, cmpName = "ump"))
            updateEconomicArea("EEA")
        }
        // The IAB TCF CMP SDK id goes into the package's default preferences file, and commit
        // writes it before the enriched read below.
        application.getSharedPreferences(application.packageName + "_preferences", Context.MODE_PRIVATE)
            .edit().putInt("IABTCF_CmpSdkID", 300).commit()

        val enriched = LocalCMPEnrichedConsentRepository(application, repository(), ConsentResolverInternal(application))
        val consent = enriched.get()
        assertEquals(ConsentInformation(hasUserConsent = true, isChildDirected = true), consent.consentInformation)
        assertEquals("ump", consent.cmpAutomationResult?.cmpName)
        assertEquals("EEA", consent.economicArea)
        assertEquals(300, consent.cmpSdkId)
        // The stored consent is child directed, so the processor drops "ads_ifa" and keeps "os".
        assertEquals(mapOf("os" to "android"), ChildDirectedClearProcessorDefault(enriched).process(mapOf("os" to "android", "ads_ifa" to "id")))

        repository().cleanSavedIsChildDirected()
        // After cleanSavedIsChildDirected, the stored consent equals one with only hasUserConsent
        // set, so isChildDirected is back at its default.
        assertEquals(ConsentInformation(hasUserConsent = true), repository().get())
    }
}
