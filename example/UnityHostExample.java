import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.galmevio.motogp.SendEmailAttachmentPlugin;
import com.galmevio.motogp.VideoPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The Unity host's part, run under Robolectric: creates the game activity, calls the plug-ins and
 * proxies as Unity's C# would, with the inputs given as system properties, and prints what comes
 * back. Run: mvn -B test -Dtest=UnityHostExample -Dsurefire.failIfNoSpecifiedTests=false -Dexample.job=...
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    private final Activity game = Robolectric.buildActivity(Activity.class).setup().get();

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
            default: throw new IllegalArgumentException("unknown example.job: " + job);
        }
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
