/*
 * Builds an ACTION_VIEW intent for the URL in the privacy_url string resource, so whichever app
 * handles that link shows it.
 */
package app.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.example.jy_ewm.R;

/**
 * Opens the privacy policy. Colour and underline come from the spans set beside it, so this span
 * draws nothing of its own.
 */
public class PrivacyClickSpan extends ClickableSpan {
    public Activity activity;

    public PrivacyClickSpan(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View widget) {
        Uri uri = Uri.parse(activity.getString(R.string.privacy_url));
        // startActivity throws ActivityNotFoundException if no installed app can view the URI.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    @Override
    public void updateDrawState(TextPaint ds) {
    }
}
