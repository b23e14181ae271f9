package com.drabenex.android.xmediator.unityproxy.initialize

import android.app.Activity
import android.os.Looper
import androidx.startup.InitializationProvider
import backend.BackendServer
import com.drabenex.android.xmediator.unityproxy.dto.InitResultDto
import com.drabenex.android.xmediator.unityproxy.dto.InitSettingsDto
import com.drabenex.android.xmediator.unityproxy.dto.MediationResultDto
import com.drabenex.xmediator.core.utils.HostSupplier
import java.nio.file.Path
import java.util.concurrent.LinkedBlockingQueue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The Unity host's part in the proxy tests: game activity, back-end stand-in, callbacks awaited on the main looper. */
object UnityHost {
    const val UNITY_VERSION = "2022.3.21f1"

    val backend: BackendServer by lazy {
        BackendServer.start(Path.of("stubs/backend/backend-data.json")).also {
            HostSupplier.host = it.url()
            HostSupplier.loggerHost = it.url()
        }
    }

    val settings get() = InitSettingsDto(null, false, false, null, null, null)

    fun activity(): Activity {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.galsario.motogp.androidx-startup")
        return Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /** Idles the main looper until [value] gives non-null, within the time limit. */
    fun <T> await(timeoutMs: Long = 60_000, value: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            value()?.let { return it }
            check(System.currentTimeMillis() < end) { "no result within $timeoutMs ms" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    class Callbacks : UnityInitCallback, UnityMediationCallback {
        val init = LinkedBlockingQueue<InitResultDto>()
        val mediation = LinkedBlockingQueue<MediationResultDto>()

        override fun onInitCompleted(initResult: InitResultDto) { init.add(initResult) }

        override fun onMediationCompleted(mediationResult: MediationResultDto) { mediation.add(mediationResult) }
    }
}
