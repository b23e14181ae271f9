/*
 * Drives the game's Android plug-ins and ad proxies from start to finish under Robolectric, one
 * job per run, chosen by the example.job system property. run dispatches to a job method. Every
 * job except video and email starts the local back-end server, and the ad jobs initialize through
 * XMediatorSdkProxy or XMediatorAdsProxy before calling the proxy methods in the order a game
 * would, printing each result. Listener callbacks land in the shared callbacks list. A job takes
 * the list's size as a bookmark before a call, then polls with await, which idles the main looper
 * so posted work runs. Calls that block on the main thread run on a worker thread through
 * fromUnityThread or readConsent while the test thread keeps idling.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import backend.BackendServer;
import com.drabenex.android.xmediator.unityproxy.banner.BannerProxy;
import com.drabenex.android.xmediator.unityproxy.banner.UnityBannerListener;
import com.drabenex.android.xmediator.unityproxy.cmp.CMPProviderProxy;
import com.drabenex.android.xmediator.unityproxy.dto.CMPDebugSettingDto;
import com.drabenex.android.xmediator.unityproxy.dto.ConsentInformationDto;
import com.drabenex.android.xmediator.unityproxy.dto.CustomPropertiesDto;
import com.drabenex.android.xmediator.unityproxy.dto.InitResultDto;
import com.drabenex.android.xmediator.unityproxy.dto.InitSettingsDto;
import com.drabenex.android.xmediator.unityproxy.dto.LoadResultDto;
import com.drabenex.android.xmediator.unityproxy.dto.MediationResultDto;
import com.drabenex.android.xmediator.unityproxy.dto.UserPropertiesDto;
import com.drabenex.android.xmediator.unityproxy.initialize.UnityInitCallback;
import com.drabenex.android.xmediator.unityproxy.initialize.UnityMediationCallback;
import com.drabenex.android.xmediator.unityproxy.initialize.XMediatorSdkProxy;
import com.drabenex.android.xmediator.unityproxy.interstitial.InterstitialProxy;
import com.drabenex.android.xmediator.unityproxy.interstitial.UnityInterstitialListener;
import com.drabenex.android.xmediator.unityproxy.rewarded.RewardedProxy;
import com.drabenex.android.xmediator.unityproxy.rewarded.UnityRewardedListener;
import com.drabenex.xmediator.core.api.XMediatorSdk;
import com.drabenex.xmediator.core.utils.HostSupplier;
import com.galmevio.motogp.SendEmailAttachmentPlugin;
import com.galmevio.motogp.VideoPlayerActivity;
import com.google.gson.JsonObject;
import com.weldedor.android.xmediator.core.api.ConsentUtils;
import com.weldedor.android.xmediator.core.api.XMediatorAds;
import com.weldedor.android.xmediator.unityproxy.XMediatorAdsProxy;
import com.weldedor.android.xmediator.unityproxy.banner.BannerAdsProxy;
import com.weldedor.android.xmediator.unityproxy.banner.UnityBannerAdsListener;
import com.weldedor.android.xmediator.unityproxy.fullscreen.InterstitialAdsProxy;
import com.weldedor.android.xmediator.unityproxy.fullscreen.RewardedAdsProxy;
import com.weldedor.android.xmediator.unityproxy.fullscreen.UnityFullScreenListener;
import com.weldedor.android.xmediator.unityproxy.fullscreen.UnityRewardedAdsListener;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Unity host's part, run under Robolectric: creates the game activity, calls the plug-ins and
 * proxies as Unity's C# would, with the inputs given as system properties, and prints what comes
 * back. Run: mvn -B test -Dtest=UnityHostExample -Dsurefire.failIfNoSpecifiedTests=false -Dexample.job=...
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    /**
     * Passed as the engine-version argument to every initialize and startWith call in this class.
     */
    private static final String UNITY_VERSION = "2022.3.21f1";

    /**
     * Built when the test instance is constructed, before run executes, so every job shares this
     * one resumed activity as its host and its source of started intents.
     */
    private final Activity game = buildGame();
    /**
     * The list is synchronized because listener callbacks may arrive on other threads. Entries are
     * only ever appended, never removed, so a size taken as a bookmark stays a valid index for the
     * rest of the job.
     */
    private final List<String> callbacks = Collections.synchronizedList(new ArrayList<>());

    /**
     * A null fallback marks an optional input such as reinitKey or x, and callers test for null to
     * pick a different path.
     */
    private static String input(String name, String fallback) {
        return System.getProperty("example." + name, fallback);
    }

    private static void print(String line) {
        System.out.println("[unity] " + line);
    }

    @Test
    public void run() throws Exception {
        // With no example.job property the video job runs. Every other input falls back to the
        // defaults written at each call below.
        String job = input("job", "video");
        switch (job) {
            case "video": video(input("path", "/sdcard/intro.mp4")); break;
            case "email": email(input("path", "/sdcard/lap.png"), input("subject", "Lap time"), input("text", "Beat this")); break;
            // Both job names share init. The boolean is true only for "init", so "startWith"
            // exercises XMediatorAdsProxy instead of the old XMediatorSdkProxy.
            case "init": case "startWith": init(job.equals("init"), input("appKey", "demo-app-key"), input("reinitKey", null)); break;
            case "cmp": cmp(input("geography", "EEA"), input("choice", "accept")); break;
            case "suite": suite(input("appKey", "demo-app-key")); break;
            case "interstitial": interstitial(input("placement", "interstitial-main")); break;
            case "rewarded": rewarded(input("placement", "rewarded-main")); break;
            // A null x selects the position-code form of BannerProxy.create. y is read only when x
            // is given.
            case "banner": banner(input("placement", "banner-main"), input("size", "phone"), input("position", "bottom"), input("x", null), input("y", "0")); break;
            case "interstitialAds": interstitialAds(input("placement", "interstitial-main")); break;
            case "rewardedAds": rewardedAds(input("placement", "rewarded-main")); break;
            case "bannerAds": bannerAds(input("placement", "banner-main"), input("size", "phone"), input("position", "bottom"), input("x", null), input("y", "0")); break;
            // An unrecognized job fails the test with this exception instead of silently doing
            // nothing.
            default: throw new IllegalArgumentException("unknown example.job: " + job);
        }
    }

    /** The game's activity; the AndroidX startup provider first, as the manifest would start it. */
    private static Activity buildGame() {
        // The provider is set up before the activity is built, so whatever it initializes already
        // exists when the activity is created.
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, "com.galsario.motogp.androidx-startup");
        // Robolectric's setup drives the activity through create, start and resume, leaving it
        // visible, so views can be added to its content frame.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The back-end stand-in on a loopback port, with HostSupplier's hosts pointed at it; stopped at once with -Dexample.backend=stopped. */
    private static BackendServer startBackend() throws Exception {
        // The data path is resolved against the working directory, so the run must start from the
        // directory that holds the stubs folder.
        BackendServer backend = BackendServer.start(Path.of("stubs/backend/backend-data.json"));
        HostSupplier.setHost(backend.url());
        HostSupplier.setLoggerHost(backend.url());
        print("back end at " + backend.url());
        // In the stopped mode the server object is still returned, so callers go on to print its
        // requests or notifications and call stop at the end as usual.
        if (input("backend", "running").equals("stopped")) {
            backend.stop();
            print("back end stopped");
        }
        return backend;
    }

    /** Idles the main looper until done holds or the time limit passes, as Unity's frames would. */
    private static boolean await(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        // The deadline is wall-clock time, while idle only runs main-looper work that is already
        // due. Code that needs simulated time to pass calls idleFor instead.
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is checked before each idle, so a condition that is already true returns
        // at once without idling. With a condition that is always false, the loop acts as a timed
        // pump: a 1_000 ms limit with 20 ms sleeps gives roughly 50 idles.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Re-evaluated after the loop so that a condition which became true on the last pass is
        // still reported as met.
        return done.getAsBoolean();
    }

    /** Records and prints a callback, whatever thread it arrives on. */
    private void callback(String line) {
        // The line is printed before it is appended, so by the time a waiting await sees the
        // larger size, the line is already in the output.
        print(line);
        callbacks.add(line);
    }

    /**
     * Each call builds a new callback instance. The printed text comes from InitResultDto's
     * toString, and initialize relies on that text containing "result=0" on success.
     */
    private UnityInitCallback initCallback() {
        return new UnityInitCallback() {
            @Override
            public void onInitCompleted(InitResultDto initResult) {
                callback("onInitCompleted " + initResult);
            }
        };
    }

    private UnityMediationCallback mediationCallback() {
        return new UnityMediationCallback() {
            @Override
            public void onMediationCompleted(MediationResultDto mediationResult) {
                // The networks array is formatted with Arrays.toString so its elements show
                // instead of an array identity.
                callback("onMediationCompleted " + Arrays.toString(mediationResult.getNetworks()));
            }
        };
    }

    /** Initializes through the old proxy (or startWith through the new one) and waits for its callbacks. */
    private void initialize(boolean oldApi, String appKey) throws InterruptedException {
        // Bookmark: only callbacks appended after this index count as answers to this
        // initialization.
        int before = callbacks.size();
        // The same positional settings go to both APIs, so the two jobs differ only in the entry
        // point they call.
        InitSettingsDto settings = new InitSettingsDto(null, false, true, null, null, null);
        print((oldApi ? "XMediatorSdkProxy.initialize " : "XMediatorAdsProxy.startWith ") + appKey);
        if (oldApi) {
            XMediatorSdkProxy.initialize(game, UNITY_VERSION, appKey, settings, initCallback(), mediationCallback());
        } else {
            XMediatorAdsProxy.startWith(game, UNITY_VERSION, appKey, settings, initCallback());
        }
        // A timeout is printed but not thrown, so the job goes on and its later output shows what
        // happened.
        if (!await(() -> callbacks.size() > before, 60_000)) print("no callback within 60 s");
        // On success the old API's mediation callback follows the init callback.
        if (oldApi && callbacks.size() > before && callbacks.get(before).contains("result=0")) await(() -> callbacks.size() > before + 1, 60_000);
    }

    /**
     * Any reinitKey is used for a second initialization through the same API family as the first.
     * The user properties and consent are then set through that same family as well.
     */
    private void init(boolean oldApi, String appKey, String reinitKey) throws Exception {
        BackendServer backend = startBackend();
        initialize(oldApi, appKey);
        if (reinitKey != null) initialize(oldApi, reinitKey);
        UserPropertiesDto user = new UserPropertiesDto("player-42");
        ConsentInformationDto consent = new ConsentInformationDto(true, false, false, false, null);
        if (oldApi) {
            XMediatorSdkProxy.setUserProperties(user);
            XMediatorSdkProxy.setConsentInformation(consent);
        } else {
            XMediatorAdsProxy.setUserProperties(user);
            XMediatorAdsProxy.setConsentInformation(consent);
        }
        print("set user id player-42, consent hasUserConsent=true doNotSell=false isChildDirected=false");
        // The consent passed in is hasUserConsent=true, doNotSell=false, isChildDirected=false,
        // matching the line printed just above.
        await(() -> false, 1_000); // the posted calls and the consent save run meanwhile
        if (oldApi) {
            // The old API is read back straight from XMediatorSdk on the test thread. The new
            // API's getter must go through readConsent.
            print("consent read back (XMediatorSdk.getConsentInformation): " + XMediatorSdk.getConsentInformation());
        } else {
            ConsentInformationDto got = readConsent();
            print("consent read back (XMediatorAdsProxy.getConsentInformation): hasUserConsent=" + got.getHasUserConsent()
                + " doNotSell=" + got.getDoNotSell() + " isChildDirected=" + got.isChildDirected()
                + " isCMPAutomationEnabled=" + got.isCMPAutomationEnabled());
        }
        // The requests are whatever the server recorded during the job. This list is empty, for
        // example, when the server was stopped with example.backend=stopped.
        List<String> requests = backend.requests();
        if (requests.isEmpty()) print("back end received no request");
        for (String request : requests) print("back end received " + request);
        backend.stop();
    }

    /** XMediatorAdsProxy.getConsentInformation blocks on the main thread's dispatcher: called from another thread, as Unity does. */
    private static ConsentInformationDto readConsent() throws InterruptedException {
        // The reader thread hands its result over through an AtomicReference so the test thread
        // sees it without extra locking.
        AtomicReference<ConsentInformationDto> read = new AtomicReference<>();
        Thread reader = new Thread(() -> {
            try {
                // If this call is interrupted, the exception is swallowed and read stays null.
                read.set(XMediatorAdsProxy.getConsentInformation());
            } catch (InterruptedException ignored) {
            }
        });
        reader.start();
        // The test thread keeps idling the main looper while it waits, which lets the dispatcher
        // answer the blocked reader. If nothing arrives within 20 s, null is returned.
        await(() -> read.get() != null, 20_000);
        return read.get();
    }

    /** CMP as Unity calls it: startWith gathering consent in the debug geography, then CMPProviderProxy's privacy form and reset. */
    private void cmp(String geography, String choice) throws Exception {
        BackendServer backend = startBackend();
        // A form counts as shown only while the latest AlertDialog tracked by Robolectric is still
        // showing, so a dismissed earlier form does not match.
        BooleanSupplier formShown = () -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing();
        Runnable choose = () -> {
            AlertDialog form = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            // Only the exact value "reject" clicks the negative button. Any other choice,
            // including the default "accept", clicks the positive one.
            int button = choice.equals("reject") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE;
            print("form \"" + shadowOf(form).getTitle() + "\" shown with " + form.getButton(AlertDialog.BUTTON_POSITIVE).getText()
                + " / " + form.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "; clicking " + form.getButton(button).getText());
            form.getButton(button).performClick();
        };
        Runnable values = () -> {
            String ac = ConsentUtils.getAcString();
            // A string from getAcString that is 40 characters or longer is shortened to its first
            // 20 characters, "...", its last 12 characters and its length. A 100-character string
            // prints as 20 + "..." + 12 + " (100 chars)". A null or shorter string prints whole.
            print("ConsentUtils gdprApplies=" + ConsentUtils.getGdprApplies() + " tcString=" + ConsentUtils.getTcString()
                + " acString=" + (ac == null || ac.length() < 40 ? ac : ac.substring(0, 20) + "..." + ac.substring(ac.length() - 12) + " (" + ac.length() + " chars)")
                + " hasTcConsent(755)=" + ConsentUtils.hasTcConsent(755) + " hasAcConsent(89)=" + ConsentUtils.hasAcConsent(89));
        };
        int before = callbacks.size();
        // The debug geography code is 2 only for the exact input "NOT_EEA". Any other input,
        // including the default "EEA", gives 1. The third and fourth flags are the ones that
        // differ from the consent used in init.
        ConsentInformationDto consent = new ConsentInformationDto(null, null, false, true, new CMPDebugSettingDto(geography.equals("NOT_EEA") ? 2 : 1));
        print("XMediatorAdsProxy.startWith demo-app-key, CMP automation on, debug geography " + geography);
        // The consent travels as the last settings argument, so CMP behaviour is configured at
        // startup rather than through a later setConsentInformation.
        XMediatorAdsProxy.startWith(game, UNITY_VERSION, "demo-app-key", new InitSettingsDto(null, false, false, null, null, consent), initCallback());
        // The wait ends on whichever comes first. The form is clicked only if it is actually
        // showing, so an init callback that arrives without any form skips the click.
        if (await(() -> callbacks.size() > before || formShown.getAsBoolean(), 20_000) && formShown.getAsBoolean()) choose.run();
        // After a click, the init callback usually follows. This second wait gives it up to 20 s
        // more.
        await(() -> callbacks.size() > before, 20_000);
        values.run();
        print("CMPProviderProxy.isPrivacyFormAvailable -> " + CMPProviderProxy.isPrivacyFormAvailable(game));
        int shown = callbacks.size();
        print("CMPProviderProxy.showPrivacyForm");
        // The completion lambda records the error through callback, which is what the waits on the
        // bookmark taken just before look for.
        CMPProviderProxy.showPrivacyForm(game, error -> callback("showPrivacyForm onComplete error=" + error));
        // Same pattern as at startup: wait for the form or the completion, click only if the form
        // is showing, then wait for the completion itself.
        if (await(() -> callbacks.size() > shown || formShown.getAsBoolean(), 5_000) && formShown.getAsBoolean()) choose.run();
        await(() -> callbacks.size() > shown, 5_000);
        values.run();
        CMPProviderProxy.reset(game);
        print("CMPProviderProxy.reset; isPrivacyFormAvailable -> " + CMPProviderProxy.isPrivacyFormAvailable(game));
        // Polls up to 2 s for getGdprApplies to report -1 after reset. The values are printed
        // whether or not that happens.
        await(() -> ConsentUtils.getGdprApplies() == -1, 2_000);
        values.run();
        backend.stop();
    }

    /** A Unity listener of the given interface that prints and records each callback it receives. */
    private <T> T unityListener(Class<T> type) {
        // A dynamic proxy stands in for any listener interface, so each listener type needs no
        // handwritten class. Proxy routes only equals, hashCode and toString from Object to this
        // handler. Those three are answered locally, with identity equality, the identity hash and
        // the interface's simple name.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getSimpleName();
            StringBuilder line = new StringBuilder(method.getName());
            // A null args array means a method with no parameters. Each argument is appended after
            // a space. For example, a method someEvent("p", 3) records "someEvent p 3", and a
            // LoadResultDto argument shows its waterfall id and instances.
            for (Object arg : args == null ? new Object[0] : args) {
                line.append(' ').append(arg instanceof LoadResultDto ? "LoadResult(waterfall=" + ((LoadResultDto) arg).getWaterfallId()
                    + " instances=" + Arrays.toString(((LoadResultDto) arg).getInstances()) + ")" : arg instanceof Object[] ? Arrays.toString((Object[]) arg) : arg);
            }
            callback(line.toString());
            // Returning null suits void listener methods. Proxy would throw NullPointerException
            // for an interface method with a primitive return type.
            return null;
        }));
    }

    /** Whether a callback starting with one of the names has arrived since index from. */
    private boolean received(int from, String... names) {
        // Iterating a synchronized list's subList needs the list's own lock held by hand. Without
        // it, a callback added mid-scan could fail the stream.
        synchronized (callbacks) {
            // Matching is by prefix, so a recorded line "onLoaded placement ..." counts as
            // "onLoaded". The from argument must not exceed the current size, which holds for
            // every bookmark taken from size.
            return callbacks.subList(from, callbacks.size()).stream().anyMatch(line -> Arrays.stream(names).anyMatch(line::startsWith));
        }
    }

    /** Calls a proxy from another thread, as Unity does: the proxies' isReady blocks until the main looper answers. */
    private static <T> T fromUnityThread(Callable<T> call) throws Exception {
        // The FutureTask runs the call on a fresh thread. await polls isDone while idling the main
        // looper, and get then returns the value or throws ExecutionException wrapping the call's
        // failure.
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        await(task::isDone, 20_000);
        return task.get();
    }

    private static void printNotifications(BackendServer backend) {
        // Each notification is expected to carry a string event and a payload object. load_result
        // inside the payload is optional and printed only when present.
        List<JsonObject> notifications = backend.notifications();
        if (notifications.isEmpty()) print("back end received no notification");
        for (JsonObject notification : notifications) {
            JsonObject payload = notification.getAsJsonObject("payload");
            JsonObject result = payload.getAsJsonObject("load_result");
            // placement_id and ad_type are printed as JSON elements, so string values appear with
            // their quotes, for example "interstitial-main" inside quotation marks.
            print("back end received notification " + notification.get("event").getAsString() + " placement_id=" + payload.get("placement_id") + " ad_type=" + payload.get("ad_type")
                + (result == null ? "" : " load_result: lifecycle_id=" + result.get("lifecycle_id") + " successful=" + result.get("successful")));
        }
    }

    /** InterstitialProxy as Unity drives it: show before load, load with custom properties, isReady, show, destroy. */
    private void interstitial(String placement) throws Exception {
        BackendServer backend = startBackend();
        initialize(true, "demo-app-key");
        // create returns the id string that every later call on this ad uses.
        String id = InterstitialProxy.create(game, placement, false, false, unityListener(UnityInterstitialListener.class));
        print("InterstitialProxy.create " + placement + "; show before load");
        int before = callbacks.size();
        // Showing before any load is expected to produce onFailedToShow. The 5 s wait just lets
        // that callback arrive, and a missing callback is not treated as an error.
        InterstitialProxy.show(id, game);
        await(() -> received(before, "onFailedToShow"), 5_000);
        Map<String, Object> properties = new HashMap<>();
        // Custom properties are built into a plain map through CustomPropertiesDto's helper, and
        // the map's contents are printed before the load.
        CustomPropertiesDto.putInt(properties, "level", 7);
        print("InterstitialProxy.load with custom properties " + properties);
        int loading = callbacks.size();
        InterstitialProxy.load(id, new CustomPropertiesDto(properties));
        // The wait ends on either outcome of the load, then isReady reports the state the proxy
        // actually holds.
        await(() -> received(loading, "onLoaded", "onFailedToLoad"), 30_000);
        boolean ready = fromUnityThread(() -> InterstitialProxy.isReady(id));
        print("InterstitialProxy.isReady -> " + ready);
        // Showing is attempted only when isReady is true. Both dismissal and failure end the wait.
        if (ready) {
            int shown = callbacks.size();
            InterstitialProxy.show(id, game);
            await(() -> received(shown, "onDismissed", "onFailedToShow"), 10_000);
        }
        // destroy runs on every path, whether or not the ad was shown.
        InterstitialProxy.destroy(id);
        await(() -> false, 1_000); // the notifications' posts finish meanwhile
        printNotifications(backend);
        backend.stop();
    }

    /** startWith, then the debugging suite opened as Unity opens it, and each screen opened from its menu's buttons, printing what each shows. */
    private void suite(String appKey) throws Exception {
        BackendServer backend = startBackend();
        initialize(false, appKey);
        print("XMediatorAdsProxy.openDebuggerSuite");
        XMediatorAdsProxy.openDebuggerSuite(game);
        Activity menu = null;
        // The first entry, 0, means "no click": that pass picks up the screen openDebuggerSuite
        // itself started, which becomes the menu. The other three ids are buttons clicked on that
        // menu in turn.
        int[] buttons = {0, com.drabenex.xmediator.core.R.id.buttonIntegrationReport, com.drabenex.xmediator.core.R.id.buttonInAppTesting,
            com.drabenex.xmediator.core.R.id.buttonPrivacySettings};
        for (int button : buttons) {
            if (button != 0) {
                // menu is still null only on the first pass, and that pass skips this branch
                // because its button is 0.
                print("clicking \"" + ((TextView) menu.findViewById(button)).getText() + "\"");
                menu.findViewById(button).performClick();
            }
            // The waits and reads go through the application's shadow, since the suite's screens
            // are started from there rather than from the game activity.
            await(() -> shadowOf(game.getApplication()).peekNextStartedActivity() != null, 5_000);
            // getNextStartedActivity consumes the intent, so the next pass finds the screen that
            // the next click starts.
            Intent started = shadowOf(game.getApplication()).getNextStartedActivity();
            // The screen's class is loaded by name from the intent, and the intent is handed to
            // the new activity so it sees its extras.
            Activity screen = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
            if (menu == null) menu = screen;
            await(() -> false, 3_000); // the screen's background loads post their results meanwhile
            List<String> shown = new ArrayList<>();
            // A depth-first walk of the content view. Children are pushed in reverse, so they pop
            // in on-screen order.
            java.util.Deque<View> views = new java.util.ArrayDeque<>(List.of(screen.findViewById(android.R.id.content)));
            while (!views.isEmpty()) {
                View view = views.pop();
                // An invisible or gone view is skipped together with its whole subtree.
                if (view.getVisibility() != View.VISIBLE) continue;
                if (view instanceof ViewGroup) {
                    for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) views.push(((ViewGroup) view).getChildAt(i));
                } else if (view instanceof TextView && ((TextView) view).length() > 0) {
                    shown.add(((TextView) view).getText().toString());
                }
            }
            print(screen.getClass().getSimpleName() + " shows " + shown);
        }
        backend.stop();
    }

    /** RewardedProxy as Unity drives it: show before load, load with custom properties, isReady, show (earning the reward), destroy. */
    private void rewarded(String placement) throws Exception {
        BackendServer backend = startBackend();
        initialize(true, "demo-app-key");
        // Same sequence as interstitial, with the rewarded listener interface and a string custom
        // property instead of an int.
        String id = RewardedProxy.create(game, placement, false, false, unityListener(UnityRewardedListener.class));
        print("RewardedProxy.create " + placement + "; show before load");
        int before = callbacks.size();
        RewardedProxy.show(id, game);
        await(() -> received(before, "onFailedToShow"), 5_000);
        Map<String, Object> properties = new HashMap<>();
        CustomPropertiesDto.putString(properties, "reward", "coins");
        print("RewardedProxy.load with custom properties " + properties);
        int loading = callbacks.size();
        RewardedProxy.load(id, new CustomPropertiesDto(properties));
        await(() -> received(loading, "onLoaded", "onFailedToLoad"), 30_000);
        boolean ready = fromUnityThread(() -> RewardedProxy.isReady(id));
        print("RewardedProxy.isReady -> " + ready);
        if (ready) {
            int shown = callbacks.size();
            RewardedProxy.show(id, game);
            // When the rewarded ad is shown, any reward callback arrives before dismissal and is
            // recorded like the rest.
            await(() -> received(shown, "onDismissed", "onFailedToShow"), 10_000);
        }
        RewardedProxy.destroy(id);
        await(() -> false, 1_000);
        printNotifications(backend);
        backend.stop();
    }

    /** BannerProxy as Unity drives it: create at a position code or at x,y, load, show, setPosition, hide, show again, one auto-refresh, destroy. */
    private void banner(String placement, String size, String position, String x, String y) throws Exception {
        BackendServer backend = startBackend();
        initialize(true, "demo-app-key");
        // The size name becomes its index: phone 0, tablet 1, mrec 2. Any other name gives -1,
        // which is passed on unchanged.
        int sizeCode = Arrays.asList("phone", "tablet", "mrec").indexOf(size);
        // Without x, the position code is 0 for "top" and 1 for any other position. With x, both x
        // and y are parsed as integers, and a non-numeric value throws NumberFormatException.
        String id = x == null
            ? BannerProxy.create(game, placement, sizeCode, position.equals("top") ? 0 : 1, false, false, unityListener(UnityBannerListener.class))
            : BannerProxy.create(game, placement, sizeCode, Integer.parseInt(x), Integer.parseInt(y), false, false, unityListener(UnityBannerListener.class));
        print("BannerProxy.create " + placement + " size " + size + " at " + (x == null ? position : x + "," + y) + " dp; load");
        int loading = callbacks.size();
        // Loaded with no custom properties, unlike the full-screen jobs.
        BannerProxy.load(id, null);
        await(() -> received(loading, "onLoaded", "onFailedToLoad"), 30_000);
        // On a failed or missing load, the banner is destroyed and the job ends early. It still
        // prints the notifications and stops the server.
        if (!received(loading, "onLoaded")) {
            BannerProxy.destroy(id);
            print("BannerProxy.destroy");
            printNotifications(backend);
            backend.stop();
            return;
        }
        ViewGroup content = game.findViewById(android.R.id.content);
        // The banner container is taken as the content frame's last child, that is, the view added
        // most recently.
        ViewGroup view = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        Callable<Void> where = () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // a frame lays the view out
            // The ad view sits two levels inside the container, as the first child of its first
            // child.
            View ad = ((ViewGroup) view.getChildAt(0)).getChildAt(0);
            print("banner view " + view.getWidth() + "x" + view.getHeight() + " px at " + view.getLeft() + "," + view.getTop() + " in " + content.getWidth() + "x"
                + content.getHeight() + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)") + ", ad view " + ad.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(ad)));
            return null;
        };
        print("BannerProxy.show; 2 s pass on the main looper");
        BannerProxy.show(id);
        // idleFor advances the looper's clock by 2 s, so timed checks on the main looper can fire
        // before the impression is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the viewability tracker's time on screen
        await(() -> received(loading, "onImpression"), 10_000);
        where.call();
        print("BannerProxy.setPosition 20,40");
        BannerProxy.setPosition(id, 20, 40);
        where.call();
        print("BannerProxy.hide");
        BannerProxy.hide(id);
        where.call();
        print("BannerProxy.show top");
        BannerProxy.show(id, 0);
        where.call();
        print("BannerProxy.show 10,100");
        BannerProxy.show(id, 10, 100);
        where.call();
        // Bookmark taken after the show steps, so only the refresh's load and impression count
        // below.
        int refreshing = callbacks.size();
        print("30 s pass on the main looper (auto-refresh)");
        // 30 s of simulated time pass on the main looper, so any refresh timer due within that
        // window fires. The wait below then accepts either a loaded or a failed refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        await(() -> received(refreshing, "onLoaded", "onFailedToLoad"), 30_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await(() -> received(refreshing, "onImpression"), 10_000);
        where.call();
        BannerProxy.destroy(id);
        await(() -> false, 1_000);
        // Reports whether the container is still attached to a window after destroy and the 1 s of
        // idling.
        print("BannerProxy.destroy; banner view attached=" + view.isAttachedToWindow());
        printNotifications(backend);
        backend.stop();
    }

    /** Whether the back end has received a notification for the placement: the new API's listeners hear of a failed load only through isReady and show. */
    private static boolean notified(BackendServer backend, String placement) {
        // A JsonPrimitive prints with its quotes, so the placement is wrapped in quotes before the
        // comparison. For example, rewarded-main is compared as "\"rewarded-main\"".
        return backend.notifications().stream().anyMatch(n -> ("\"" + placement + "\"").equals(String.valueOf(n.getAsJsonObject("payload").get("placement_id"))));
    }

    /** InterstitialAdsProxy as Unity drives it after startWith: show before load, load, isReady with and without placement, show, the auto-reload after it. */
    private void interstitialAds(String placement) throws Exception {
        BackendServer backend = startBackend();
        initialize(false, "demo-app-key");
        // A single listener is registered for the whole proxy, so it receives callbacks for every
        // placement, not just this one.
        InterstitialAdsProxy.addListener(unityListener(UnityFullScreenListener.class));
        print("InterstitialAdsProxy.show " + placement + " before load");
        int before = callbacks.size();
        InterstitialAdsProxy.show(placement, game);
        await(() -> received(before, "onFailedToShow"), 5_000);
        print("InterstitialAdsProxy.load " + placement);
        int loading = callbacks.size();
        InterstitialAdsProxy.load(placement);
        // A server notification for the placement also ends the wait, because a failed load
        // produces no listener callback here.
        await(() -> received(loading, "onLoaded") || notified(backend, placement), 30_000);
        // Each isReady runs on its own worker thread: first for this placement, then the overload
        // without one.
        print("InterstitialAdsProxy.isReady(" + placement + ") -> " + fromUnityThread(() -> InterstitialAdsProxy.isReady(placement)) + ", isReady() -> " + fromUnityThread(() -> InterstitialAdsProxy.isReady()));
        print("InterstitialAdsProxy.show " + placement);
        int shown = callbacks.size();
        InterstitialAdsProxy.show(placement, game);
        // The auto-reload is awaited only after a dismissal. The extra received check tells
        // dismissal apart from onFailedToShow, since either one ends the wait.
        if (await(() -> received(shown, "onDismissed", "onFailedToShow"), 10_000) && received(shown, "onDismissed")) {
            await(() -> received(shown, "onLoaded"), 30_000);
            // The onLoaded wait reuses the show bookmark, so it counts only a load that follows
            // the show.
            print("after the auto-reload: isReady(" + placement + ") -> " + fromUnityThread(() -> InterstitialAdsProxy.isReady(placement)));
        }
        await(() -> false, 1_000); // the notifications' posts finish meanwhile
        printNotifications(backend);
        backend.stop();
    }

    /** RewardedAdsProxy as Unity drives it after startWith: show before load, load, isReady with and without placement, show without placement (the reward), the auto-reload. */
    private void rewardedAds(String placement) throws Exception {
        BackendServer backend = startBackend();
        initialize(false, "demo-app-key");
        // Same flow as interstitialAds, but the final show passes no placement and relies on the
        // proxy to choose one.
        RewardedAdsProxy.addListener(unityListener(UnityRewardedAdsListener.class));
        print("RewardedAdsProxy.show " + placement + " before load");
        int before = callbacks.size();
        RewardedAdsProxy.show(placement, game);
        await(() -> received(before, "onFailedToShow"), 5_000);
        print("RewardedAdsProxy.load " + placement);
        int loading = callbacks.size();
        RewardedAdsProxy.load(placement);
        await(() -> received(loading, "onLoaded") || notified(backend, placement), 30_000);
        print("RewardedAdsProxy.isReady(" + placement + ") -> " + fromUnityThread(() -> RewardedAdsProxy.isReady(placement)) + ", isReady() -> " + fromUnityThread(() -> RewardedAdsProxy.isReady()));
        print("RewardedAdsProxy.show (no placement)");
        int shown = callbacks.size();
        RewardedAdsProxy.show(game);
        if (await(() -> received(shown, "onDismissed", "onFailedToShow"), 10_000) && received(shown, "onDismissed")) {
            await(() -> received(shown, "onLoaded"), 30_000);
            // Checked without a placement, matching the show above.
            print("after the auto-reload: isReady() -> " + fromUnityThread(() -> RewardedAdsProxy.isReady()));
        }
        await(() -> false, 1_000);
        printNotifications(backend);
        backend.stop();
    }

    /** BannerAdsProxy as Unity drives it after startWith: create at a position code or at x,y (which loads it), load, show, a tap, setPosition, hide, show at a position and at x,y. */
    private void bannerAds(String placement, String size, String position, String x, String y) throws Exception {
        BackendServer backend = startBackend();
        initialize(false, "demo-app-key");
        BannerAdsProxy.addListener(unityListener(UnityBannerAdsListener.class));
        int sizeCode = Arrays.asList("phone", "tablet", "mrec").indexOf(size);
        // Bookmark taken before create, so a load that create starts is also counted.
        int loading = callbacks.size();
        if (x == null) BannerAdsProxy.create(game, placement, sizeCode, position.equals("top") ? 0 : 1);
        else BannerAdsProxy.create(game, placement, sizeCode, Integer.parseInt(x), Integer.parseInt(y));
        print("BannerAdsProxy.create " + placement + " size " + size + " at " + (x == null ? position : x + "," + y + " dp") + "; BannerAdsProxy.load " + placement);
        BannerAdsProxy.load(placement);
        await(() -> received(loading, "onLoaded") || notified(backend, placement), 30_000);
        // The view is looked up by placement from XMediatorAds. The layout lambda reports its
        // position relative to its parent.
        View view = XMediatorAds.getBanner().getView(placement);
        Runnable where = () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // a frame lays the view out
            print("banner view " + view.getWidth() + "x" + view.getHeight() + " px at " + view.getLeft() + "," + view.getTop() + " in " + ((View) view.getParent()).getWidth()
                + "x" + ((View) view.getParent()).getHeight() + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        };
        where.run();
        print("BannerAdsProxy.show; 2 s pass on the main looper");
        BannerAdsProxy.show(placement);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the viewability tracker's time on screen
        await(() -> received(loading, "onImpression"), 5_000);
        where.run();
        // The banner is tapped only after a successful load. The click goes to the view two levels
        // down, where the loaded ad sits.
        if (received(loading, "onLoaded")) {
            print("the player taps the banner");
            ((ViewGroup) ((ViewGroup) view).getChildAt(0)).getChildAt(0).performClick();
            // The bookmark from before create is reused, so any onClicked since the banner was
            // created ends the wait.
            await(() -> received(loading, "onClicked"), 5_000);
        }
        print("BannerAdsProxy.setPosition 20,40");
        BannerAdsProxy.setPosition(placement, 20, 40);
        where.run();
        print("BannerAdsProxy.hide");
        BannerAdsProxy.hide(placement);
        where.run();
        print("BannerAdsProxy.show top");
        BannerAdsProxy.show(placement, 0);
        where.run();
        print("BannerAdsProxy.show 10,100");
        BannerAdsProxy.show(placement, 10, 100);
        where.run();
        await(() -> false, 1_000);
        printNotifications(backend);
        backend.stop();
    }

    private void video(String path) {
        // playVideo is expected to start an activity from the game activity. Its intent is read
        // back through the game's shadow rather than the application's.
        SendEmailAttachmentPlugin.playVideo(game, path);
        Intent started = shadowOf(game).getNextStartedActivity();
        print("started " + started.getComponent().getClassName() + " video_path=" + started.getStringExtra("video_path"));
        // The player activity is built with the started intent, so it sees the video_path extra.
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class, started).setup();
        ViewGroup layout = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        // An empty layout means the player added no VideoView, for example when it had no usable
        // path. The job prints that and stops.
        if (layout.getChildCount() == 0) {
            print("no video to play");
            return;
        }
        VideoView video = (VideoView) layout.getChildAt(0);
        print("playing " + shadowOf(video).getVideoURIString() + " playing=" + video.isPlaying());
        // Seeking to 1500 ms before pause and resume shows whether the position survives the
        // lifecycle.
        video.seekTo(1500);
        controller.pause();
        print("paused at " + video.getCurrentPosition() + " ms");
        controller.resume();
        print("resumed at " + video.getCurrentPosition() + " ms, playing=" + video.isPlaying());
        // recreate replaces the activity instance as a configuration change would, so the
        // VideoView is looked up again from the new instance.
        controller.recreate();
        video = (VideoView) ((ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        print("after rotation at " + video.getCurrentPosition() + " ms, playing=" + video.isPlaying());
        // The completion listener is called directly with a null player, and the finishing flag
        // shows how the activity reacts to the end of playback.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        print("playback complete, finishing=" + controller.get().isFinishing());
    }

    private void email(String path, String subject, String text) {
        // The context is set on the shared instance before sendEmail, since sendEmail starts its
        // chooser from that context.
        SendEmailAttachmentPlugin.instance().setContext(game);
        SendEmailAttachmentPlugin.instance().sendEmail(path, subject, text);
        Intent chooser = shadowOf(game).getNextStartedActivity();
        // No started intent means sendEmail declined to send. The latest toast shows its reason.
        if (chooser == null) {
            print("no chooser; toast: " + ShadowToast.getTextOfLatestToast());
            return;
        }
        // The email intent travels inside the chooser as EXTRA_INTENT. Its type, subject, text and
        // attachment stream are read from there.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        print("chooser \"" + chooser.getStringExtra(Intent.EXTRA_TITLE) + "\" for " + email.getType()
            + " subject=" + email.getStringExtra(Intent.EXTRA_SUBJECT)
            + " text=" + email.getStringExtra(Intent.EXTRA_TEXT)
            + " attachment=" + email.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
