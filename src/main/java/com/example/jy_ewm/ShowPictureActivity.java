/*
 * Shows the picture that PreviewActivity saved to a file and returns the user's choice to it. Done
 * with percent at least 80 encodes the picture into DeviceUtils.captureImage and returns
 * RESULT_OK. Below 80, Done opens a confirmation dialog whose buttons go to separate listeners.
 * Close deletes the file and returns RESULT_CANCELED, which makes PreviewActivity restart capture.
 */
package com.example.jy_ewm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import app.camera.Base64Codec;
import app.camera.DeviceUtils;
import app.ui.common.CancelUploadListener;
import app.ui.common.ConfirmUploadListener;
import app.common.widget.LoadingDialog;

import java.io.File;

public class ShowPictureActivity extends Activity implements View.OnClickListener {
    public ImageView previewImage;
    public ImageView closeButton;
    public ImageView doneButton;
    public Bitmap bitmap;
    public String filePath;
    /**
     * From the percent extra. PreviewActivity sends none, so when started from there it stays 0
     * and Done shows the dialog.
     */
    public int percent;
    public static final int defaultPercent = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showpicture);
        Intent intent = getIntent();
        if (intent != null) {
            percent = intent.getIntExtra("percent", defaultPercent);
            filePath = intent.getStringExtra("bitmap");
            bitmap = BitmapFactory.decodeFile(filePath);
        }
        previewImage = findViewById(R.id.imageView);
        previewImage.setImageBitmap(bitmap);
        closeButton = findViewById(R.id.close);
        doneButton = findViewById(R.id.done);
        closeButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.close:
                discardPicture();
                break;
            case R.id.done:
                // For example, percent 79 shows the dialog, while 80 accepts directly.
                if (percent < 80) {
                    LoadingDialog progressDialog = new LoadingDialog(this);
                    progressDialog.builder();
                    progressDialog.setTitle(getString(R.string.notice));
                    progressDialog.setMessage("相似度过低,是否上传?");
//				设置不在点击外部时候dismiss
                    progressDialog.dialog.setCancelable(false);
                    progressDialog.setPositiveButton(getString(R.string.ok), new ConfirmUploadListener(ShowPictureActivity.this));
                    progressDialog.setNegativeButton(getString(R.string.cancel), new CancelUploadListener(ShowPictureActivity.this));
                    progressDialog.show();
                } else {
                    DeviceUtils.captureImage = Base64Codec.encodeBitmapToBase64(this.bitmap);
                    setResult(RESULT_OK);
                    finish();
                }
                break;
        }
    }

    /**
     * Back also ends with RESULT_CANCELED, the Activity default, but it does not delete the file.
     */
    public final void discardPicture() {
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
        setResult(RESULT_CANCELED);
        finish();
    }
}
