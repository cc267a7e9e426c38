/*
 * Holds a full-screen waiting screen for a fixed 15 seconds, then refreshes all lists in the
 * manager, opens MainActivity and finishes itself.
 */
package com.obnonor.dch.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.MDManager;

public class MigrationActivity extends Activity {
	
	/**
	 * Delay in milliseconds: 15 * 1000 = 15000, that is 15 seconds.
	 */
	private static final int MIGRATION_TIME = 15 * 1000;
	
	private final Handler mHandler = new Handler();
	
	public static void go(final Context context) {
		Intent intent = new Intent(context, MigrationActivity.class);
	    context.startActivity(intent);
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_migration);
        
        setWindowUI();
        
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				MDManager.getInstance().refreshAllLists();
				
				MainActivity.go(MigrationActivity.this);
				MigrationActivity.this.finish();
			}
		}, MIGRATION_TIME);
    }
    
    @Override
    protected void onDestroy() {
        // Dropping pending callbacks keeps the delayed switch to MainActivity from running after
        // this activity is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
    
    @SuppressLint("InlinedApi")
    private void setWindowUI() {
        Window w = getWindow();
        // The translucent status flag exists only from KitKat, hence the version check and the
        // InlinedApi suppression.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            w.setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }
}
