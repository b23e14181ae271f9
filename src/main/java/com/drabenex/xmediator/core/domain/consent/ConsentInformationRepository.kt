package com.drabenex.xmediator.core.domain.consent

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.drabenex.xmediator.core.api.entities.ConsentInformation
import com.drabenex.xmediator.core.domain.cmp.CMPAutomationResult
import com.google.gson.Gson
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * The consent the app set, the outcome of the automated CMP flow and the economic area the back
 * end placed the user in. Values are held in memory and, once a data store is set, saved there so
 * the next start reads them back.
 */
class ConsentInformationRepository(
    private val gson: Gson = Gson(),
) {
    @Volatile
    private var dataStore: DataStore<Preferences>? = null

    @Volatile
    private var consentInformation: ConsentInformation? = null

    @Volatile
    private var automationResult: CMPAutomationResult? = null

    @Volatile
    private var economicArea: String? = null

    fun setDataStore(dataStore: DataStore<Preferences>) {
        this.dataStore = dataStore
    }

    suspend fun save(consentInformation: ConsentInformation) {
        this.consentInformation = consentInformation
        write(CONSENT_KEY, gson.toJson(consentInformation))
    }

    suspend fun save(cmpAutomationResult: CMPAutomationResult) {
        automationResult = cmpAutomationResult
        write(AUTOMATION_RESULT_KEY, gson.toJson(cmpAutomationResult))
    }

    suspend fun updateEconomicArea(economicArea: String) {
        this.economicArea = economicArea
        write(ECONOMIC_AREA_KEY, economicArea)
    }

    /**
     * Forgets only the child-directed flag, so it must be set again by the app if it still holds.
     */
    suspend fun cleanSavedIsChildDirected() {
        val current = get()
        if (current.isChildDirected != null) save(current.copy(isChildDirected = null))
    }

    suspend fun get(): ConsentInformation =
        consentInformation ?: read(CONSENT_KEY, ConsentInformation::class.java)?.also { consentInformation = it }
            ?: ConsentInformation()

    fun getSync(): ConsentInformation = consentInformation ?: runBlocking { get() }

    suspend fun getCMPAutomationResult(): CMPAutomationResult? =
        automationResult ?: read(AUTOMATION_RESULT_KEY, CMPAutomationResult::class.java)?.also { automationResult = it }

    suspend fun getEconomicArea(): String? =
        economicArea ?: dataStore?.data?.first()?.get(ECONOMIC_AREA_KEY)?.also { economicArea = it }

    private suspend fun write(key: Preferences.Key<String>, value: String) {
        dataStore?.edit { it[key] = value }
    }

    private suspend fun <T> read(key: Preferences.Key<String>, type: Class<T>): T? =
        dataStore?.data?.first()?.get(key)?.let { runCatching { gson.fromJson(it, type) }.getOrNull() }

    private companion object {
        val CONSENT_KEY = stringPreferencesKey("x3m_consent_information")
        val AUTOMATION_RESULT_KEY = stringPreferencesKey("x3m_cmp_automation_result")
        val ECONOMIC_AREA_KEY = stringPreferencesKey("x3m_economic_area")
    }
}
