/*
 * Called by the MediaPlayer when playback ends. It writes straight into SuccessActivity's public
 * isPlaying flag, playButton and controlsLayout, which the activity must have set up before
 * playback.
 */
package app.ui.common;

import android.media.MediaPlayer;
import android.view.View;

import com.example.jy_ewm.R;
import com.example.jy_ewm.SuccessActivity;

/**
 * 视频播放结束：恢复播放图标并显示控制栏
 */
public class CompletionListener implements MediaPlayer.OnCompletionListener {
    public SuccessActivity activity;

    public CompletionListener(SuccessActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        activity.isPlaying = false;
        activity.playButton.setImageResource(R.drawable.ic_play_video);
        activity.controlsLayout.setVisibility(View.VISIBLE);
    }
}
