/*
 * Runs crash, ANR and native-crash reporting end to end against a local BackendServer. The SDK
 * crash handler is enabled over a recording default handler and fed two throwables; exit records
 * are then added through Robolectric's ActivityManager shadow and the ANR handler is enabled.
 * Stored errors are sent first through an API on an unreachable port, then twice through
 * DIComponent's Retrofit. The test checks forwarding, which errors get stored, removal of an
 * unreadable file, that a failed send keeps the stored errors, and that a successful send posts
 * each report once and empties the store.
 */
package com.drabenex.xmediator.core.infrastructure.errortracking.domain.action

import backend.BackendServer
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import com.drabenex.xmediator.core.di.AnrHandlerFactory
import com.drabenex.xmediator.core.di.AppDetailsFactory
import com.drabenex.xmediator.core.di.AppStatusProviderFactory
import com.drabenex.xmediator.core.di.CrashHandlerFactory
import com.drabenex.xmediator.core.di.DIComponent
import com.drabenex.xmediator.core.di.GlobalStatServiceFactory
import com.drabenex.xmediator.core.di.NativeCrashesRepositoryFactory
import com.drabenex.xmediator.core.infrastructure.api.ErrorReportsApi
import com.drabenex.xmediator.core.infrastructure.errortracking.domain.service.ErrorMessageBuilder
import com.drabenex.xmediator.core.infrastructure.repositories.SessionParamsRepositoryDefault
import com.drabenex.xmediator.core.utils.HostSupplier
import java.io.File
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@RunWith(RobolectricTestRunner::class)
class ErrorTrackingTest {

    /**
     * A new server per test instance, stopped in tearDown.
     */
    private val backend = BackendServer.start(Path.of("stubs/backend/backend-data.json"))
    /**
     * Captured at construction so tearDown can restore the handler that was there before the test
     * changed it.
     */
    private val platformHandler = Thread.getDefaultUncaughtExceptionHandler()

    @After
    fun tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(platformHandler)
        backend.stop()
    }

    @Test
    fun crashAnrAndNativeCrashAreSavedAndSentOnceAfterAFailedSend() {
        HostSupplier.host = backend.url()
        DIComponent.initialize(RuntimeEnvironment.getApplication(), "demo-app-key", null, OkHttpClient())
        val forwarded = mutableListOf<Throwable>()
        // Installed before enable so the SDK handler chains to this recorder and the test can see
        // what it forwards.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> forwarded += e }
        CrashHandlerFactory()().enable()

        // Created in this test's package, so its stack trace has frames under
        // com.drabenex.xmediator; appCrash has only a com.example frame.
        val sdkCrash = IllegalStateException("boom")
        val appCrash = RuntimeException("game").apply { stackTrace = arrayOf(StackTraceElement("com.example.Game", "run", "Game.kt", 1)) }
        Thread.getDefaultUncaughtExceptionHandler()!!.run {
            uncaughtException(Thread.currentThread(), sdkCrash)
            uncaughtException(Thread.currentThread(), appCrash)
        }
        // Both throwables reach the previous handler in order, whether or not they are stored.
        assertEquals(listOf(sdkCrash, appCrash), forwarded)
        // A malformed file in the errors directory; findAll must skip it and delete it.
        val unreadable = File(RuntimeEnvironment.getApplication().cacheDir, "xmediator-errors/error-bad.json").apply { writeText("{") }
        // Only the crash from the SDK's own package is stored, under component "xmediator".
        assertEquals(listOf("xmediator"), DIComponent.errorsRepository.findAll().map { it.component })
        assertFalse(unreadable.exists())

        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager::class.java)).run {
            // The assertion below expects this trace, whose main thread is blocked in a
            // com.bytedance frame, to be stored under component "pangle".
            val anrTrace = "\"pool-1\"\n  at com.drabenex.xmediator.X.y(X.kt:1)\n\n\"main\" prio=5 tid=1 Blocked\n  at com.bytedance.sdk.Ad.load(Ad.java:3)\n"
            addApplicationExitInfo(exitInfo(ApplicationExitInfo.REASON_ANR, 1_000).setTraceInputStream(anrTrace.byteInputStream()).build())
            addApplicationExitInfo(exitInfo(ApplicationExitInfo.REASON_CRASH_NATIVE, 2_000).build())
        }
        AnrHandlerFactory()().enable()
        // Enabling twice must not store the same exit records twice; the store later holds exactly
        // two errors.
        AnrHandlerFactory()().enable()
        // The native-crash exit record adds no entry here; it reaches the back end through
        // NativeCrashesRepositoryFactory's repository instead.
        assertEquals(setOf("xmediator", "pangle"), DIComponent.errorsRepository.findAll().map { it.component }.toSet())

        // Port 1 on loopback, so the send fails to connect.
        val unreachable = Retrofit.Builder().baseUrl("http://127.0.0.1:1/").addConverterFactory(GsonConverterFactory.create())
            .build().create(ErrorReportsApi::class.java)
        send(unreachable)
        // The crash and the ANR are kept after the failed send.
        assertEquals(2, DIComponent.errorsRepository.findAll().size)

        val api = DIComponent.retrofit.create(ErrorReportsApi::class.java)
        send(api)
        // The second send finds nothing stored, so the back end still gets one POST with three
        // reports.
        send(api)
        val reports = backend.errorReports().associateBy { it.get("type").asString }
        assertEquals(setOf("crash", "anr", "native_crash"), reports.keys)
        assertEquals("crash in xmediator: java.lang.IllegalStateException: boom", reports.getValue("crash").get("message").asString)
        // The ANR message takes the exit record's description, "input timeout".
        assertEquals("anr in pangle: input timeout", reports.getValue("anr").get("message").asString)
        assertEquals(3, backend.errorReports().size)
        assertEquals(1, backend.requests().count { it.startsWith("POST /v1/errors app_key=demo-app-key -> 200") })
        assertEquals(0, DIComponent.errorsRepository.findAll().size)
    }

    /**
     * Every exit record belongs to the app's own process and has the description "input timeout";
     * only the reason and timestamp vary.
     */
    private fun exitInfo(reason: Int, timestamp: Long) = ApplicationExitInfoBuilder.newBuilder()
        .setProcessName(RuntimeEnvironment.getApplication().packageName).setReason(reason).setTimestamp(timestamp)
        .setDescription("input timeout")

    /**
     * Builds SendErrors on an IO scope and blocks until the job returned by execute ends.
     */
    private fun send(api: ErrorReportsApi) = runBlocking {
        SendErrors(
            CoroutineScope(Dispatchers.IO), DIComponent.errorsRepository, NativeCrashesRepositoryFactory()(),
            ErrorMessageBuilder(), api, AppDetailsFactory()(), DIComponent.userPropertiesService,
            SessionParamsRepositoryDefault, DIComponent.deviceProvider, AppStatusProviderFactory()(), false, false,
            DIComponent.cmpEnrichedConsentRepository, GlobalStatServiceFactory()(),
        ).execute().join()
    }
}
