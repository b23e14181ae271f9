import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.VideoView;

import backend.BackendServer;
import com.drabenex.android.xmediator.unityproxy.cmp.CMPProviderProxy;
import com.drabenex.android.xmediator.unityproxy.dto.CMPDebugSettingDto;
import com.drabenex.android.xmediator.unityproxy.dto.ConsentInformationDto;
import com.drabenex.android.xmediator.unityproxy.dto.InitResultDto;
import com.drabenex.android.xmediator.unityproxy.dto.InitSettingsDto;
import com.drabenex.android.xmediator.unityproxy.dto.MediationResultDto;
import com.drabenex.android.xmediator.unityproxy.dto.UserPropertiesDto;
import com.drabenex.android.xmediator.unityproxy.initialize.UnityInitCallback;
import com.drabenex.android.xmediator.unityproxy.initialize.UnityMediationCallback;
import com.drabenex.android.xmediator.unityproxy.initialize.XMediatorSdkProxy;
import com.drabenex.xmediator.core.api.XMediatorSdk;
import com.drabenex.xmediator.core.utils.HostSupplier;
import com.galmevio.motogp.SendEmailAttachmentPlugin;
import com.galmevio.motogp.VideoPlayerActivity;
import com.weldedor.android.xmediator.core.api.ConsentUtils;
import com.weldedor.android.xmediator.unityproxy.XMediatorAdsProxy;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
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

    private static final String UNITY_VERSION = "2022.3.21f1";

    private final Activity game = buildGame();
    private final List<String> callbacks = Collections.synchronizedList(new ArrayList<>());

    private static String input(String name, String fallback) {
        return System.getProperty("example." + name, fallback);
    }

    private static void print(String line) {
        System.out.println("[unity] " + line);
    }

    @Test
    public void run() throws Exception {
        String job = input("job", "video");
        switch (job) {
            case "video": video(input("path", "/sdcard/intro.mp4")); break;
            case "email": email(input("path", "/sdcard/lap.png"), input("subject", "Lap time"), input("text", "Beat this")); break;
            case "init": case "startWith": init(job.equals("init"), input("appKey", "demo-app-key"), input("reinitKey", null)); break;
            case "cmp": cmp(input("geography", "EEA"), input("choice", "accept")); break;
            default: throw new IllegalArgumentException("unknown example.job: " + job);
        }
    }

    /** The game's activity; the AndroidX startup provider first, as the manifest would start it. */
    private static Activity buildGame() {
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, "com.galsario.motogp.androidx-startup");
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The back-end stand-in on a loopback port, with HostSupplier's hosts pointed at it; stopped at once with -Dexample.backend=stopped. */
    private static BackendServer startBackend() throws Exception {
        BackendServer backend = BackendServer.start(Path.of("stubs/backend/backend-data.json"));
        HostSupplier.setHost(backend.url());
        HostSupplier.setLoggerHost(backend.url());
        print("back end at " + backend.url());
        if (input("backend", "running").equals("stopped")) {
            backend.stop();
            print("back end stopped");
        }
        return backend;
    }

    /** Idles the main looper until done holds or the time limit passes, as Unity's frames would. */
    private static boolean await(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }

    /** Records and prints a callback, whatever thread it arrives on. */
    private void callback(String line) {
        print(line);
        callbacks.add(line);
    }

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
                callback("onMediationCompleted " + Arrays.toString(mediationResult.getNetworks()));
            }
        };
    }

    /** Initializes through the old proxy (or startWith through the new one) and waits for its callbacks. */
    private void initialize(boolean oldApi, String appKey) throws InterruptedException {
        int before = callbacks.size();
        InitSettingsDto settings = new InitSettingsDto(null, false, true, null, null, null);
        print((oldApi ? "XMediatorSdkProxy.initialize " : "XMediatorAdsProxy.startWith ") + appKey);
        if (oldApi) {
            XMediatorSdkProxy.initialize(game, UNITY_VERSION, appKey, settings, initCallback(), mediationCallback());
        } else {
            XMediatorAdsProxy.startWith(game, UNITY_VERSION, appKey, settings, initCallback());
        }
        if (!await(() -> callbacks.size() > before, 60_000)) print("no callback within 60 s");
        // On success the old API's mediation callback follows the init callback.
        if (oldApi && callbacks.size() > before && callbacks.get(before).contains("result=0")) await(() -> callbacks.size() > before + 1, 60_000);
    }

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
        await(() -> false, 1_000); // the posted calls and the consent save run meanwhile
        if (oldApi) {
            print("consent read back (XMediatorSdk.getConsentInformation): " + XMediatorSdk.getConsentInformation());
        } else {
            ConsentInformationDto got = readConsent();
            print("consent read back (XMediatorAdsProxy.getConsentInformation): hasUserConsent=" + got.getHasUserConsent()
                + " doNotSell=" + got.getDoNotSell() + " isChildDirected=" + got.isChildDirected()
                + " isCMPAutomationEnabled=" + got.isCMPAutomationEnabled());
        }
        List<String> requests = backend.requests();
        if (requests.isEmpty()) print("back end received no request");
        for (String request : requests) print("back end received " + request);
        backend.stop();
    }

    /** XMediatorAdsProxy.getConsentInformation blocks on the main thread's dispatcher: called from another thread, as Unity does. */
    private static ConsentInformationDto readConsent() throws InterruptedException {
        AtomicReference<ConsentInformationDto> read = new AtomicReference<>();
        Thread reader = new Thread(() -> {
            try {
                read.set(XMediatorAdsProxy.getConsentInformation());
            } catch (InterruptedException ignored) {
            }
        });
        reader.start();
        await(() -> read.get() != null, 20_000);
        return read.get();
    }

    /** CMP as Unity calls it: startWith gathering consent in the debug geography, then CMPProviderProxy's privacy form and reset. */
    private void cmp(String geography, String choice) throws Exception {
        BackendServer backend = startBackend();
        BooleanSupplier formShown = () -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing();
        Runnable choose = () -> {
            AlertDialog form = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            int button = choice.equals("reject") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE;
            print("form \"" + shadowOf(form).getTitle() + "\" shown with " + form.getButton(AlertDialog.BUTTON_POSITIVE).getText()
                + " / " + form.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "; clicking " + form.getButton(button).getText());
            form.getButton(button).performClick();
        };
        Runnable values = () -> {
            String ac = ConsentUtils.getAcString();
            print("ConsentUtils gdprApplies=" + ConsentUtils.getGdprApplies() + " tcString=" + ConsentUtils.getTcString()
                + " acString=" + (ac == null || ac.length() < 40 ? ac : ac.substring(0, 20) + "..." + ac.substring(ac.length() - 12) + " (" + ac.length() + " chars)")
                + " hasTcConsent(755)=" + ConsentUtils.hasTcConsent(755) + " hasAcConsent(89)=" + ConsentUtils.hasAcConsent(89));
        };
        int before = callbacks.size();
        ConsentInformationDto consent = new ConsentInformationDto(null, null, false, true, new CMPDebugSettingDto(geography.equals("NOT_EEA") ? 2 : 1));
        print("XMediatorAdsProxy.startWith demo-app-key, CMP automation on, debug geography " + geography);
        XMediatorAdsProxy.startWith(game, UNITY_VERSION, "demo-app-key", new InitSettingsDto(null, false, false, null, null, consent), initCallback());
        if (await(() -> callbacks.size() > before || formShown.getAsBoolean(), 20_000) && formShown.getAsBoolean()) choose.run();
        await(() -> callbacks.size() > before, 20_000);
        values.run();
        print("CMPProviderProxy.isPrivacyFormAvailable -> " + CMPProviderProxy.isPrivacyFormAvailable(game));
        int shown = callbacks.size();
        print("CMPProviderProxy.showPrivacyForm");
        CMPProviderProxy.showPrivacyForm(game, error -> callback("showPrivacyForm onComplete error=" + error));
        if (await(() -> callbacks.size() > shown || formShown.getAsBoolean(), 5_000) && formShown.getAsBoolean()) choose.run();
        await(() -> callbacks.size() > shown, 5_000);
        values.run();
        CMPProviderProxy.reset(game);
        print("CMPProviderProxy.reset; isPrivacyFormAvailable -> " + CMPProviderProxy.isPrivacyFormAvailable(game));
        await(() -> ConsentUtils.getGdprApplies() == -1, 2_000);
        values.run();
        backend.stop();
    }

    private void video(String path) {
        SendEmailAttachmentPlugin.playVideo(game, path);
        Intent started = shadowOf(game).getNextStartedActivity();
        print("started " + started.getComponent().getClassName() + " video_path=" + started.getStringExtra("video_path"));
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class, started).setup();
        ViewGroup layout = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        if (layout.getChildCount() == 0) {
            print("no video to play");
            return;
        }
        VideoView video = (VideoView) layout.getChildAt(0);
        print("playing " + shadowOf(video).getVideoURIString() + " playing=" + video.isPlaying());
        video.seekTo(1500);
        controller.pause();
        print("paused at " + video.getCurrentPosition() + " ms");
        controller.resume();
        print("resumed at " + video.getCurrentPosition() + " ms, playing=" + video.isPlaying());
        controller.recreate();
        video = (VideoView) ((ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        print("after rotation at " + video.getCurrentPosition() + " ms, playing=" + video.isPlaying());
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        print("playback complete, finishing=" + controller.get().isFinishing());
    }

    private void email(String path, String subject, String text) {
        SendEmailAttachmentPlugin.instance().setContext(game);
        SendEmailAttachmentPlugin.instance().sendEmail(path, subject, text);
        Intent chooser = shadowOf(game).getNextStartedActivity();
        if (chooser == null) {
            print("no chooser; toast: " + ShadowToast.getTextOfLatestToast());
            return;
        }
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        print("chooser \"" + chooser.getStringExtra(Intent.EXTRA_TITLE) + "\" for " + email.getType()
            + " subject=" + email.getStringExtra(Intent.EXTRA_SUBJECT)
            + " text=" + email.getStringExtra(Intent.EXTRA_TEXT)
            + " attachment=" + email.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
