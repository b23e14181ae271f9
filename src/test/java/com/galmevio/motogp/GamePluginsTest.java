/*
 * Robolectric tests for the two things SendEmailAttachmentPlugin does from a plain host Activity:
 * playVideo starts VideoPlayerActivity, and sendEmail starts a chooser or shows a toast. The
 * playVideo helper checks which component was started and then builds the player from that same
 * intent. Each video test therefore runs the activity exactly as it was launched, and keeps the
 * controller so it can pause or recreate it. videoOf relies on the player's layout being one
 * container under the content view, with the VideoView as that container's first child.
 */
package com.galmevio.motogp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GamePluginsTest {

    /**
     * Built and set up through resume for each test instance, so it can start activities. The
     * email tests hand it to the plugin singleton through setContext before calling sendEmail.
     */
    private final Activity game = Robolectric.buildActivity(Activity.class).setup().get();

    private ActivityController<VideoPlayerActivity> playVideo(String path) {
        SendEmailAttachmentPlugin.playVideo(game, path);
        // getNextStartedActivity takes the intent out of the host's queue, so a later call in the
        // same test will not return it again.
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), started.getComponent().getClassName());
        // Building from the started intent, not a fresh one, gives the player whatever extras the
        // plugin put on it.
        return Robolectric.buildActivity(VideoPlayerActivity.class, started).setup();
    }

    private static VideoView videoOf(Activity activity) {
        ViewGroup root = activity.findViewById(android.R.id.content);
        // The casts fail at once if the layout changes shape. emptyPathPlaysNothing reads the same
        // container and expects it to be empty.
        return (VideoView) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void playVideoPlaysThePathAndFinishesAtTheEnd() {
        VideoPlayerActivity activity = playVideo("/sdcard/intro.mp4").get();
        VideoView video = videoOf(activity);

        assertEquals("/sdcard/intro.mp4", shadowOf(video).getVideoURIString());
        assertTrue(video.isPlaying());
        // Robolectric plays no media, so the completion listener the activity registered is fired
        // by hand.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void videoResumesAtItsPositionAfterPauseAndRotation() {
        ActivityController<VideoPlayerActivity> controller = playVideo("/sdcard/intro.mp4");
        // seekTo takes milliseconds. The same 4200 must come back after a pause and resume, and
        // again after a recreate, where the VideoView is a new object.
        videoOf(controller.get()).seekTo(4200);

        controller.pause().resume();
        assertEquals(4200, videoOf(controller.get()).getCurrentPosition());

        // recreate destroys this instance and builds a new one, so videoOf is called again on
        // controller.get() and not on the old activity.
        controller.recreate();
        assertEquals(4200, videoOf(controller.get()).getCurrentPosition());
    }

    @Test
    public void emptyPathPlaysNothing() {
        VideoPlayerActivity activity = playVideo("").get();
        ViewGroup root = activity.findViewById(android.R.id.content);
        // An empty path must add no VideoView at all, not merely leave one unplayed.
        assertEquals(0, ((ViewGroup) root.getChildAt(0)).getChildCount());
    }

    @Test
    public void sendEmailOffersAChooserWithSubjectTextAndAttachment() throws Exception {
        // A real temporary file is needed because, as the missing-file test shows, a path that
        // does not exist only produces a toast.
        File file = Files.createTempFile("race", ".png").toFile();
        SendEmailAttachmentPlugin.instance().setContext(game);
        SendEmailAttachmentPlugin.instance().sendEmail(file.getPath(), "Lap time", "Beat this");

        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());
        assertEquals("Lap time", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Beat this", email.getStringExtra(Intent.EXTRA_TEXT));
        // The expected URI joins the provider authority, the root segment and the file's canonical
        // path, so a temp directory reached through a symlink still matches.
        assertEquals(Uri.parse("content://com.galsario.motogp.fileprovider/root" + file.getCanonicalPath()), email.getParcelableExtra(Intent.EXTRA_STREAM));
        // Without the read grant, the app chosen to send the mail could not open the content URI.
        assertTrue((email.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void sendEmailWithAMissingFileOnlyToasts() {
        SendEmailAttachmentPlugin.instance().setContext(game);
        SendEmailAttachmentPlugin.instance().sendEmail("/no/such/file.png", "Lap time", "Beat this");

        // Null means nothing was started, neither a chooser nor any other activity.
        assertNull(shadowOf(game).getNextStartedActivity());
        assertNotNull(ShadowToast.getLatestToast());
        assertEquals("Attachment Error", ShadowToast.getTextOfLatestToast());
    }
}
