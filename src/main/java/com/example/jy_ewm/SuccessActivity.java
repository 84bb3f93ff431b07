/*
 * Plays a video from the path in the text extra inside a FullVideoView whose MediaController is
 * hidden, leaving the play button as the playback control. Play toggles between start and pause,
 * swaps the button icon and hides controlsLayout while playing. The end of playback goes to a
 * CompletionListener given this activity.
 */
package com.example.jy_ewm;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;

import app.camera.DeviceUtils;
import app.ui.common.CompletionListener;

import com.example.jy_ewm.view.FullVideoView;

import java.io.File;

/**
 * Plays the recorded video and lets the user keep or discard it. The choice is recorded in
 * DeviceUtils.recordResult.
 */
public class SuccessActivity extends Activity implements View.OnClickListener {
    public FullVideoView videoView;
    public ImageView playButton;
    public ImageView closeButton;
    public ImageView doneButton;
    public String filePath;
    public LinearLayout controlsLayout;
    /**
     * Playback state kept by the play button in onClick; true after a tap that started playback,
     * and it decides whether controlsLayout is hidden.
     */
    public boolean isPlaying;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_success);
        filePath = getIntent().getExtras().getString("text");
        playButton = findViewById(R.id.play);
        closeButton = findViewById(R.id.close);
        doneButton = findViewById(R.id.done);
        videoView = findViewById(R.id.videoView);
        controlsLayout = findViewById(R.id.layout);
        MediaController mediaController = new MediaController(this);
        // Attached but hidden, so its overlay stays out of view.
        mediaController.setVisibility(View.GONE);
        videoView.setMediaController(mediaController);
        videoView.setOnCompletionListener(new CompletionListener(this));
        playButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        // Setting the path prepares the video; playback waits for the play button.
        videoView.setVideoPath(filePath);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.close:
                File file = new File(filePath);
                // Discarding clears recordResult and deletes the file, so nothing points at a
                // removed video.
                DeviceUtils.recordResult = "";
                if (file.exists()) {
                    file.delete();
                }
                finish();
                break;
            case R.id.done:
                // Keeping stores the path in recordResult, and RESULT_OK tells the caller a video
                // was accepted.
                DeviceUtils.recordResult = filePath;
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.play:
                // Each tap flips the state: the first starts playback and shows the pause icon,
                // the next pauses and brings controlsLayout back.
                if (!isPlaying) {
                    videoView.start();
                    playButton.setImageResource(R.drawable.ic_pause_video);
                    isPlaying = true;
                    controlsLayout.setVisibility(View.GONE);
                } else {
                    videoView.pause();
                    playButton.setImageResource(R.drawable.ic_play_video);
                    isPlaying = false;
                    controlsLayout.setVisibility(View.VISIBLE);
                }
                break;
        }
    }
}
