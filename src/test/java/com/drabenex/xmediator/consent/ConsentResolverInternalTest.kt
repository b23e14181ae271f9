/*
 * Checks that ConsentResolverInternal reads IAB consent values from the app's default shared
 * preferences and answers vendor lookups from them. Each test clears the store, writes keys with
 * commit, then builds and inits a resolver. Lookups give true or false for a readable string and
 * null when the string is absent or malformed. Later writes to the store change the answers
 * without rebuilding the resolver.
 */
package com.drabenex.xmediator.consent

import android.content.Context
import com.drabenex.xmediator.consent.infrastructure.DefaultConsentReader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConsentResolverInternalTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The store named after the package plus "_preferences", where the IABTCF and IABUSPrivacy
     * keys are written.
     */
    private val preferences = context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)

    @Before
    fun clear() {
        // commit writes synchronously, so each test starts with no stored consent.
        preferences.edit().clear().commit()
    }

    /**
     * init must run before the resolver is read. Dispatchers.Unconfined starts the reader's
     * coroutines on the calling thread until they first suspend.
     */
    private fun resolver() = ConsentResolverInternal(
        context = context,
        consentReader = DefaultConsentReader(context, CoroutineScope(Dispatchers.Unconfined)),
    ).apply { init() }

    @Test
    fun readsStoredValuesAndDecodesVendorConsent() {
        preferences.edit()
            .putString("IABTCF_TCString", TC_STRING_VENDORS_1_35)
            .putString("IABTCF_AddtlConsent", "2~1.35.41~dv.")
            .putInt("IABTCF_gdprApplies", 1)
            .putString("IABUSPrivacy_String", "1YNN")
            .commit()

        val resolver = resolver()

        // The TC string comes back exactly as stored.
        assertEquals(TC_STRING_VENDORS_1_35, resolver.tcString)
        assertEquals(1, resolver.gdprApplies)
        assertEquals("1YNN", resolver.usPrivacyString)
        // Vendor 35 is granted and 2 is not; in the AC string 41 is listed and 42 is not.
        assertEquals(true, resolver.hasTcConsent(35))
        assertEquals(false, resolver.hasTcConsent(2))
        assertEquals(true, resolver.hasAcConsent(41))
        assertEquals(false, resolver.hasAcConsent(42))
    }

    @Test
    fun absentValuesAreUnknown() {
        val resolver = resolver()

        assertNull(resolver.tcString)
        assertNull(resolver.acString)
        assertNull(resolver.usPrivacyString)
        // A missing gdprApplies reads as -1.
        assertEquals(-1, resolver.gdprApplies)
        // With no string stored, lookups give null rather than false.
        assertNull(resolver.hasTcConsent(1))
        assertNull(resolver.hasAcConsent(1))
    }

    @Test
    fun malformedStringsGiveNoAnswer() {
        preferences.edit()
            .putString("IABTCF_TCString", "not a tc string")
            .putString("IABTCF_AddtlConsent", "3~1.35")
            .commit()

        val resolver = resolver()

        // A malformed string is still returned as stored, but lookups on it give null.
        assertEquals("not a tc string", resolver.tcString)
        assertNull(resolver.hasTcConsent(1))
        // An AC string with a leading 3 is not read, while leading 1 and 2 are, as the next test
        // also shows.
        assertNull(resolver.hasAcConsent(35))
    }

    @Test
    fun followsChangesAfterInit() {
        val resolver = resolver()

        // Written after init, yet seen by the very next calls.
        preferences.edit().putString("IABTCF_AddtlConsent", "1~7.9").putInt("IABTCF_gdprApplies", 0).commit()
        assertTrue(resolver.hasAcConsent(7)!!)
        assertEquals(0, resolver.gdprApplies)

        preferences.edit().putString("IABTCF_AddtlConsent", "3~7.9").commit()
        // Changing only the leading 1 to 3 turns the answer from true to null.
        assertNull(resolver.hasAcConsent(7))

        // Clearing the store brings the resolver back to its unknown state.
        preferences.edit().clear().commit()
        assertNull(resolver.acString)
        assertEquals(-1, resolver.gdprApplies)
    }

    private companion object {
        // TCF v2 core string granting consent to vendors 1 and 35 only
        const val TC_STRING_VENDORS_1_35 = "CO5rKAAO5rKAAAKABBENBkCAAPAAAAAAAAiQAUIAAAAAgAAAAAA"
    }
}
