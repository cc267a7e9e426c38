/*
 * Shows the about screen with the app name and the installed version name, and closes from the
 * toolbar's back button.
 */
package com.obnonor.dch.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.lib.utils.LogUtil;

/**
 * Shows the app's name and the version of the installed package.
 */
public class AboutActivity extends BaseToolbarActivity {

    /**
     * Needs no extras, because the screen reads everything from resources and the package manager.
     */
    public static void go(Activity from) {
        Intent intent = new Intent(from, AboutActivity.class);
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        setToolbarTitle(R.string.about_title);
        setToolbarBackEnabled(true);

        TextView appName = (TextView) findViewById(R.id.about_app_name);
        appName.setText(R.string.app_name);

        TextView version = (TextView) findViewById(R.id.about_version);
        // Stays empty if the package lookup fails, so the version line is still shown, only
        // without a version.
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.w(TAG, "Package not found: " + e.getMessage());
        }
        version.setText(getString(R.string.app_version, versionName));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up button arrives as android.R.id.home, and finishing the activity goes
        // back to the screen that started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
