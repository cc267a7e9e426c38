/*
 * Test screen for LockView. Three buttons each force the view into one state (secured, unsecured
 * or jammed), and every state change the view reports is logged at error level with its value.
 */
package com.obnonor.dch.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.ui.view.LockView;

public class TestLockViewActivity extends Activity {

    private LockView mLockView;
    private Button mBtnLocked, mBtnUnLocked, mBtnJammed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_lock_view);

        mLockView = (LockView) findViewById(R.id.lockview);
        // Logs whatever state the view reports, including changes caused by the three buttons
        // below.
        mLockView.setOnLockViewStateChangedListener(new LockView.OnLockViewStateChanged() {
            @Override
            public void onStateChanged(LockView.LockState state) {
                Log.e("lala", "State:" + state.getValue());
            }
        });

        mBtnLocked = (Button) findViewById(R.id.btn_locked);
        mBtnLocked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button sets one fixed state directly. The listener above reports the
                // result.
                mLockView.setLockState(LockView.LockState.SECURED);
            }
        });
        mBtnUnLocked = (Button) findViewById(R.id.btn_unlocked);
        mBtnUnLocked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLockView.setLockState(LockView.LockState.UNSECURED);
            }
        });
        mBtnJammed = (Button) findViewById(R.id.btn_jammed);
        mBtnJammed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLockView.setLockState(LockView.LockState.JAMMED);
            }
        });

    }
}
