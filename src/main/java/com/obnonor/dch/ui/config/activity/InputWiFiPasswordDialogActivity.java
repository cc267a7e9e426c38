/*
 * Dialog-styled activity that asks for a Wi-Fi password and hands it back through the caller's
 * onActivityResult with request code 0. Cancel returns RESULT_CANCELED. Join returns RESULT_OK
 * with the text under the "pwd" extra, but only when the field is non-empty.
 */
package com.obnonor.dch.ui.config.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.drarano.mydlinkmyhome.R;

public class InputWiFiPasswordDialogActivity extends Activity {

    private EditText mEditText;
    private Button   mBtnCancel;
    private Button   mBtnOk;

    public static void show(Activity from) {
        Intent intent = new Intent(from, InputWiFiPasswordDialogActivity.class);
        from.startActivityForResult(intent, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_input_wifi_password_dialog);
        initialComponent();
    }

    private void initialComponent() {
        mEditText = (EditText) findViewById(R.id.input_pwd_dialog_edit_text);
        mBtnCancel = (Button) findViewById(R.id.input_pwd_dialog_btn_cancel);
        mBtnOk = (Button) findViewById(R.id.input_pwd_dialog_btn_join);

        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        mBtnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String inputPwd = mEditText.getText().toString();
                // With empty input nothing happens: the dialog stays open and no result is set.
                if (inputPwd.length() > 0) {
                    Intent intent = new Intent();
                    intent.putExtra("pwd", mEditText.getText().toString());
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        });
    }
}
