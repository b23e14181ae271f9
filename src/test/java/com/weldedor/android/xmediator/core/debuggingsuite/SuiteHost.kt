package com.weldedor.android.xmediator.core.debuggingsuite

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.startup.InitializationProvider
import backend.BackendServer
import com.drabenex.xmediator.core.api.XMediatorSdk
import com.drabenex.xmediator.core.api.entities.InitResult
import com.drabenex.xmediator.core.utils.HostSupplier
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.weldedor.android.xmediator.core.api.XMediatorAds
import com.weldedor.android.xmediator.core.debuggingsuite.main.view.DebuggingSuiteActivity
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The host's part in the suite tests: game activity, SDK started against the back-end stand-in, screens created as Android would. */
object SuiteHost {
    private val backendData: Path = Path.of("stubs/backend/backend-data.json")

    /** A copy of the back end's data with the demo app changed by [edit]. */
    fun demoAppData(edit: (JsonObject) -> Unit): Path {
        val data = JsonParser.parseString(Files.readString(backendData)).asJsonObject
        edit(data.getAsJsonObject("apps").getAsJsonObject("demo-app-key"))
        return Files.createTempFile("backend-data", ".json").also { Files.writeString(it, data.toString()) }
    }

    fun activity(): Activity {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.galsario.motogp.androidx-startup")
        return Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    fun startWith(activity: Activity, data: Path = backendData): InitResult {
        HostSupplier.host = BackendServer.start(data).url()
        val result = AtomicReference<InitResult>()
        XMediatorAds.startWith(activity, "demo-app-key") { result.set(it) }
        return await { result.get() }
    }

    /** Idles the main looper until [value] gives non-null, within the time limit. */
    fun <T> await(timeoutMs: Long = 20_000, value: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            check(System.currentTimeMillis() < end) { "no result within $timeoutMs ms" }
            Thread.sleep(20)
        }
    }

    /** Creates the activity that the program started last, after checking that it is [cls]. */
    fun <T : Activity> started(cls: Class<T>): T {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(cls.name, intent?.component?.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    fun openSuite(activity: Activity): Activity {
        XMediatorSdk.openDebuggingSuite(activity)
        return started(DebuggingSuiteActivity::class.java)
    }

    /** Opens the screen behind the suite menu's [buttonId]. */
    fun <T : Activity> openFromMenu(activity: Activity, buttonId: Int, cls: Class<T>): T {
        openSuite(activity).findViewById<View>(buttonId).performClick()
        return started(cls)
    }

    /** The texts the view shows, in layout order, empty ones left out. */
    fun View.shown(): List<String> = when {
        visibility != View.VISIBLE -> emptyList()
        this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).shown() }
        this is TextView -> listOfNotNull(text.toString().ifEmpty { null })
        else -> emptyList()
    }

    fun Activity.shown() = findViewById<View>(android.R.id.content).shown()
}
