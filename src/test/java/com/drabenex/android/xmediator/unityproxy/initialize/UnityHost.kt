package com.drabenex.android.xmediator.unityproxy.initialize

import android.app.Activity
import android.os.Looper
import androidx.startup.InitializationProvider
import backend.BackendServer
import com.drabenex.android.xmediator.unityproxy.dto.InitResultDto
import com.drabenex.android.xmediator.unityproxy.dto.InitSettingsDto
import com.drabenex.android.xmediator.unityproxy.dto.MediationResultDto
import com.drabenex.xmediator.core.utils.HostSupplier
import java.lang.reflect.Proxy
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.FutureTask
import java.util.concurrent.LinkedBlockingQueue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The Unity host's part in the proxy tests: game activity, back-end stand-in, callbacks awaited on the main looper. */
object UnityHost {
    const val UNITY_VERSION = "2022.3.21f1"

    /** What the back-end stand-in serves; a test class may point it at its own copy before the first start. */
    var dataFile: Path = Path.of("stubs/backend/backend-data.json")

    val backend: BackendServer by lazy {
        BackendServer.start(dataFile).also {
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

    /** Initializes the old API with demo-app-key, idling until its networks are initialized (once per process). */
    fun initialize(activity: Activity) {
        val callbacks = Callbacks()
        backend
        XMediatorSdkProxy.initialize(activity, UNITY_VERSION, "demo-app-key", settings, callbacks, callbacks)
        if (await { callbacks.init.peek() }.result == 0) await { callbacks.mediation.peek() }
    }

    /** Calls [block] from another thread, as Unity does, while the main looper runs: the proxies' isReady blocks on it. */
    fun <T> fromUnityThread(block: () -> T): T {
        val task = FutureTask(block)
        Thread(task).start()
        return await { task.takeIf { it.isDone } }.get()
    }

    /** A Unity listener of any listener interface that records each callback's name, arguments and thread. */
    class Recorder {
        val calls = CopyOnWriteArrayList<Pair<String, List<Any?>>>()
        val threads = CopyOnWriteArraySet<String>()

        fun names() = calls.map { it.first }

        /** The arguments of the first callback named [name], or null before it has come. */
        fun args(name: String) = calls.firstOrNull { it.first == name }?.second

        inline fun <reified T> listener(): T = Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
            if (method.declaringClass == Any::class.java) return@newProxyInstance method.invoke(this, *args.orEmpty())
            threads.add(Thread.currentThread().name)
            calls.add(method.name to args.orEmpty().toList())
            null
        } as T
    }

    class Callbacks : UnityInitCallback, UnityMediationCallback {
        val init = LinkedBlockingQueue<InitResultDto>()
        val mediation = LinkedBlockingQueue<MediationResultDto>()

        override fun onInitCompleted(initResult: InitResultDto) { init.add(initResult) }

        override fun onMediationCompleted(mediationResult: MediationResultDto) { mediation.add(mediationResult) }
    }
}
