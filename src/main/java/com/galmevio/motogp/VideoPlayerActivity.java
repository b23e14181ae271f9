/*
 * Plays one video full screen in landscape, with a VideoView built in code, and closes itself when
 * playback completes. The path comes from the "video_path" intent extra. The playback position
 * lives in stopPosition. onPause records it and pauses, and onResume seeks back to it and starts.
 * onSaveInstanceState stores it under "position", and onCreate reads it back when the activity is
 * recreated. The back key is ignored, so normal playback ends only by completion.
 */
package com.galmevio.motogp;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

public class VideoPlayerActivity extends Activity{
    private VideoView video;                                                                              // declare a gloabl variable VideoView instance named video;
    private RelativeLayout mMainLayout;
    private String videoPath;
    /**
     * This is in milliseconds, as returned by getCurrentPosition. It starts at 0, so the first
     * resume plays from the beginning.
     */
    private int stopPosition;

    MediaPlayer player = new MediaPlayer();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);     // set to full screen

        mMainLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams params_main = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        mMainLayout.setLayoutParams(params_main);
        // With no extra, videoPath stays null, and an empty layout is shown.
        if (getIntent().hasExtra("video_path")) {
            videoPath = getIntent().getStringExtra("video_path");
        }

        // The bundle is non-null only when the activity is recreated. For example, a saved value
        // of 12000 makes resumeVideo seek to 12 seconds.
        if(savedInstanceState!=null) {
            stopPosition = savedInstanceState.getInt("position");
            Log.d("PLOG","current position: "+stopPosition);

        }

        video = new VideoView(this);                                                                      // init a VideoView instance, note that 'this' Activity is used as its context here
        video.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));


        if(videoPath!=null && !videoPath.isEmpty()) {
            Log.d("PLOG","videoPath: "+videoPath);
            Uri uri = Uri.parse(videoPath);

            video.setVideoURI(uri);
            // The lifecycle runs onCreate, then onStart, then onResume, so resumeVideo seeks to
            // stopPosition right after this start.
            video.start();

            video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer arg0) {
                    // Closing on completion returns control to the activity that launched this
                    // one.
                    finish();
                }
            });

            mMainLayout.addView(video);
        }

        setContentView(mMainLayout);
    }

    /**
     * With an empty body, the back key does nothing.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onStart() {
        Log.d("PLOG","called onStart()");
        super.onStart();
        //*** Setting the orientation to landscape
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @Override
    protected void onPause() {
        Log.d("PLOG","called onPause()");
        super.onPause();
        if(video!=null) {
            // The position is read before pausing so onResume can continue from the same point.
            stopPosition = video.getCurrentPosition();
            video.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("PLOG","called onResume() video: "+video+" videoPath: "+videoPath);
        resumeVideo();
    }


    private void resumeVideo(){
        Log.d("PLOG","called resumeVideo() stopPosition: "+stopPosition);
        if(video!=null) {
            video.seekTo(stopPosition);
            video.start();
        }
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Log.d("PLOG","called onSaveInstanceState()");
        super.onSaveInstanceState(savedInstanceState);
        // video is created unconditionally in onCreate, so it is set by the time state is saved.
        stopPosition = video.getCurrentPosition();
        video.pause();
        savedInstanceState.putInt("position", stopPosition);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        player.release();
    }

}
