/*
 * Toggles video recording with one button. The first tap names a file after the current time under
 * the app's movies directory and starts MovieRecorderView; only if that succeeds does it set
 * isRecording and relabel the button. The next tap stops recording and opens SuccessActivity with
 * request code 1, passing the file's absolute path in extra "text". Whatever result code
 * SuccessActivity returns becomes this screen's result, and the screen then closes without reading
 * the request code or the data.
 */
package com.example.jy_ewm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;

import app.material.util.AppUtils;

import com.example.jy_ewm.view.MovieRecorderView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Records a video with MovieRecorderView. Stopping opens SuccessActivity with the file path, and
 * its result becomes this screen's result.
 */
public class RecordActivity extends Activity implements View.OnClickListener {
    public MovieRecorderView recorderView;
    public Button recordButton;
    public boolean isRecording;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);
        recorderView = findViewById(R.id.movieRecorderView);
        recordButton = findViewById(R.id.record);
        recordButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (!isRecording) {
            // The name has one-second resolution in the device's default time zone, followed by
            // .mp4.
            String fileName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".mp4";
            recorderView.videoFile = new File(getExternalFilesDir(Environment.DIRECTORY_MOVIES), fileName);
            try {
                recorderView.startRecording();
            } catch (IOException e) {
                AppUtils.showToast(this, getString(R.string.record_failed));
                return;
            }
            isRecording = true;
            recordButton.setText(R.string.stop);
        } else {
            recorderView.stopRecording();
            isRecording = false;
            Intent intent = new Intent(this, SuccessActivity.class);
            intent.putExtra("text", recorderView.videoFile.getAbsolutePath());
            startActivityForResult(intent, 1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        setResult(resultCode);
        finish();
    }
}
