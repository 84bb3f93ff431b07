/*
 * Shows a confirmation screen whose OK button can be used only while the checkbox is ticked. OK
 * finishes with RESULT_OK and cancel finishes with RESULT_CANCELED, so the caller reads the user's
 * choice from the result code alone, with no data attached.
 */
package com.example.jy_ewm;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class AlertActivity extends Activity{
    public CheckBox checkBox;
    public Button okButton, cancelButton;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert);
        checkBox = findViewById(R.id.checkBox);
        okButton =  findViewById(R.id.btn_ok);
        // The initial enabled state and colour follow the checkbox value as inflated from the
        // layout.
        if (checkBox.isChecked()) {
            okButton.setEnabled(true);
            okButton.setTextColor(getColor(R.color.action_sheet_blue));
        } else {
            okButton.setEnabled(false);
            okButton.setTextColor(getColor(R.color.line_default_color));
        }
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
        cancelButton = findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        // The listener is detached before the box is forced unchecked, so this call does not run
        // the toggle logic below, and the OK button keeps the state set above.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(false);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Enabled state and colour always change together: blue when the button is usable,
                // the default line colour when it is not.
                if (isChecked) {
                    okButton.setEnabled(true);
                    okButton.setTextColor(getColor(R.color.action_sheet_blue));
                } else {
                    okButton.setEnabled(false);
                    okButton.setTextColor(getColor(R.color.line_default_color));
                }
            }
        });
    }
}
