/*
 * Wraps any layout a subclass sets inside a shared frame holding a toolbar and a search view, then
 * installs that toolbar as the support action bar with an empty title.
 */
package com.obnonor.dch.ui.activity;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.SearchView;

import com.drarano.mydlinkmyhome.R;

public class BaseSearchToolbarActivity extends AppCompatActivity {
    protected SearchView mSearchView;
    protected Toolbar mToolbar;

    @Override
    public void setContentView(int layoutResID) {
        // The frame is set first and the caller's layout is inflated into its content_view, so
        // both the subclass views and the toolbar can be found by findViewById.
        super.setContentView(R.layout.activity_base_search_toolbar);
        ViewGroup contentView = (ViewGroup) findViewById(R.id.content_view);
        LayoutInflater.from(this).inflate(layoutResID, contentView, true);
        setActionBar();
    }

    private void setActionBar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mSearchView = (SearchView) findViewById(R.id.search_view);

        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            // Cleared so the bar shows no default activity label.
            getSupportActionBar().setTitle("");
        }
    }
}
