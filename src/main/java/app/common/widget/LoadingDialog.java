/*
 * Inflates dialog_loading into a title-less Dialog and fills it through chained setters. builder
 * must run first, because it creates the Dialog and finds the views that every other method uses.
 * Each setter also makes its view visible, and each button click runs the caller's listener before
 * dismissing the dialog.
 */
package app.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.jy_ewm.R;

/**
 * Alert dialog with a title, a message and up to two buttons. contentLayout holds the title at
 * index 0 and the message after it, so callers can insert their own views between them.
 */
public class LoadingDialog {
    public Context context;
    public Dialog dialog;
    public LinearLayout contentLayout;
    public TextView titleView;
    public TextView messageView;
    public Button positiveButton;
    public Button negativeButton;

    public LoadingDialog(Context context) {
        this.context = context;
    }

    public LoadingDialog builder() {
        // Inflated with no parent, because the Dialog becomes its parent through setContentView.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
        contentLayout = view.findViewById(R.id.contentLayout);
        titleView = view.findViewById(R.id.title);
        messageView = view.findViewById(R.id.message);
        positiveButton = view.findViewById(R.id.btn_pos);
        negativeButton = view.findViewById(R.id.btn_neg);
        dialog = new Dialog(context);
        // Must come before setContentView, since requesting a window feature after the content is
        // set throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        return this;
    }

    public LoadingDialog setTitle(String title) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
        return this;
    }

    public LoadingDialog setMessage(String message) {
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
        return this;
    }

    public LoadingDialog setPositiveButton(String text, View.OnClickListener listener) {
        setButton(positiveButton, text, listener);
        return this;
    }

    public LoadingDialog setNegativeButton(String text, View.OnClickListener listener) {
        setButton(negativeButton, text, listener);
        return this;
    }

    // 点击按钮时先执行回调，再关闭对话框
    public final void setButton(Button button, String text, final View.OnClickListener listener) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener is allowed; the button then only dismisses the dialog.
                if (listener != null) {
                    listener.onClick(v);
                }
                dismiss();
            }
        });
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
