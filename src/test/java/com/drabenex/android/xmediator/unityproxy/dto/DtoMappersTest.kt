/*
 * Checks the mappers between the Unity-side DTOs and the core SDK entities in both directions.
 * Init settings and consent go from DTO to entity: arrays become lists and numeric geography codes
 * become enum values. Consent also round-trips back. Load results, impressions and errors go the
 * other way, flattening each instance result into an InstanceDto row with a result code,
 * whole-millisecond latency and a joined error message.
 */
package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.api.entities.CMPDebugGeography
import com.drabenex.xmediator.core.api.entities.CMPDebugSettings
import com.drabenex.xmediator.core.api.entities.ConsentInformation
import com.drabenex.xmediator.core.api.entities.HttpError
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.InitSettings
import com.drabenex.xmediator.core.api.entities.InstanceError
import com.drabenex.xmediator.core.api.entities.InstanceInformation
import com.drabenex.xmediator.core.api.entities.InstanceResult
import com.drabenex.xmediator.core.api.entities.LoadError
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.api.entities.ShowError
import com.drabenex.xmediator.core.api.entities.UserProperties
import kotlin.time.Duration.Companion.microseconds
import kotlin.time.Duration.Companion.milliseconds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DtoMappersTest {

    /**
     * Three instances with distinct ecpm values, so each row can be told apart by its numbers.
     */
    private val first = InstanceInformation(id = "1", name = "pangle", classname = "a.Pangle", ecpm = 2.5f)
    private val second = InstanceInformation(id = "2", name = "other", classname = "a.Other", ecpm = 1f)
    private val third = InstanceInformation(id = "3", name = "last", classname = "a.Last", ecpm = 0.5f)

    @Test
    fun initSettingsWithEveryField() {
        // Every field is set, so any field the mapper drops makes the equality below fail.
        val dto = InitSettingsDto(
            clientVersion = "unity-1.0",
            test = true,
            verbose = true,
            placementIds = arrayOf("p1", "p2"),
            userProperties = UserPropertiesDto(userId = "user"),
            consentInformation = ConsentInformationDto(
                hasUserConsent = true,
                doNotSell = false,
                isChildDirected = null,
                isCMPAutomationEnabled = true,
                cmpDebugSettings = CMPDebugSettingDto(cmpDebugGeography = 1),
            ),
        )

        // The placementIds array must arrive as a list in the same order, and geography 1 must
        // become CMPDebugGeography.EEA. isChildDirected is left out of the expected value, so a
        // null must map to the entity's default.
        assertEquals(
            InitSettings(
                clientVersion = "unity-1.0",
                test = true,
                verbose = true,
                userProperties = UserProperties(userId = "user"),
                consentInformation = ConsentInformation(
                    hasUserConsent = true,
                    doNotSell = false,
                    isCMPAutomationEnabled = true,
                    cmpDebugSettings = CMPDebugSettings(CMPDebugGeography.EEA),
                ),
                placementIds = listOf("p1", "p2"),
            ),
            dto.toInitSettings(),
        )
    }

    @Test
    fun emptyDtosGiveDefaults() {
        // All-null and false fields must give an InitSettings equal to the no-argument one.
        val dto = InitSettingsDto(null, false, false, null, null, null)
        assertEquals(InitSettings(), dto.toInitSettings())

        // Geography 9 matches no known value, and the expected result holds default debug
        // settings; the null flags and the disabled automation map to defaults too.
        val consent = ConsentInformationDto(null, null, null, false, CMPDebugSettingDto(cmpDebugGeography = 9))
        assertEquals(ConsentInformation(cmpDebugSettings = CMPDebugSettings()), consent.toConsentInformation())
    }

    @Test
    fun consentInformationGoesBackToUnityUnchanged() {
        val consent = ConsentInformation(hasUserConsent = false, isChildDirected = true, cmpDebugSettings = CMPDebugSettings(CMPDebugGeography.NotEEA))
        // The round trip from then toConsentInformation must give back an equal entity, NotEEA
        // geography included.
        assertEquals(consent, ConsentInformationDto.from(consent).toConsentInformation())
    }

    @Test
    fun loadResultKeepsInstanceOrderAndOutcome() {
        // Instances are given as failure, success, unused, so the test can see that this order is
        // kept in the DTO.
        val loadResult = LoadResult(
            waterfallId = "w",
            lifecycleId = "l",
            instances = listOf(
                InstanceResult.Failure(second, 120.milliseconds + 900.microseconds, InstanceError.RequestFailed("204", "no fill")),
                InstanceResult.Success(first, 35.milliseconds, creativeId = "c1"),
                InstanceResult.Unused(third),
            ),
            extras = mapOf("waterfall_type" to "FAST"),
        )

        val dto = LoadResultDto.from(loadResult)

        assertEquals("w", dto.waterfallId)
        assertEquals(mapOf("waterfall_type" to "FAST"), dto.extras)
        // Latency keeps whole milliseconds: 120 ms plus 900 µs gives 120, not 121, and 35 ms gives
        // 35. The unused row has no latency, creative or error. The failure's code "204" and
        // message "no fill" are joined as "204 - no fill" under the error's class name.
        assertEquals(
            listOf(
                InstanceDto(InstanceDto.RESULT_FAILURE, "2", "other", "a.Other", 1f, 120, null, InstanceErrorDto("RequestFailed", "204 - no fill")),
                InstanceDto(InstanceDto.RESULT_SUCCESS, "1", "pangle", "a.Pangle", 2.5f, 35, "c1", null),
                InstanceDto(InstanceDto.RESULT_UNUSED, "3", "last", "a.Last", 0.5f, null, null, null),
            ),
            dto.instances.toList(),
        )
        // An empty instance list gives an empty array.
        assertEquals(0, LoadResultDto.from(loadResult.copy(instances = emptyList())).instances.size)

        // The impression comes from the successful instance: its name, creative id and ecpm 2.5.
        // The last field is the ecpm divided by 1000: 2.5 / 1000 = 0.0025.
        val impression = ImpressionDataDto.from(ImpressionData.from(loadResult, placementId = "p")!!)
        assertEquals(ImpressionDataDto("p", "w", "l", "pangle", "c1", 2.5f, 0.0025), impression)
        // With no successful instance there is no impression, and from returns null.
        assertNull(ImpressionData.from(loadResult.copy(instances = listOf(InstanceResult.Unused(third))), "p"))
    }

    @Test
    fun errorsReachUnityByName() {
        // The type is the error's class name; the message folds in the nested HTTP error.
        assertEquals(ErrorDto("RequestFailed", "Request failed: Socket timeout"), LoadError.RequestFailed(HttpError.SocketTimeout).toErrorDto())
        assertEquals(ErrorDto("NoFill", "No fill"), LoadError.NoFill.toErrorDto())
        // The adapter code 3 ends up in the message text.
        assertEquals(ErrorDto("ShowFailed", "Show failed, adapter code 3"), ShowError.ShowFailed(adapterCode = 3).toErrorDto())
    }
}
