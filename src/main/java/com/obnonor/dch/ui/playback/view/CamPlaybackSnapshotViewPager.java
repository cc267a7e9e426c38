/*
 * ViewPager whose setOnClickListener hands the listener to a CamPlaybackSnapshotAdapter, which
 * passes it to each snapshot page it builds from then on. The adapter therefore has to be attached
 * before setOnClickListener is called; otherwise the listener lands on the pager view itself.
 */
package com.obnonor.dch.ui.playback.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.obnonor.dch.ui.playback.adapter.CamPlaybackSnapshotAdapter;

public class CamPlaybackSnapshotViewPager extends ViewPager {
    public CamPlaybackSnapshotViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Page clicks are forwarded to the snapshot adapter when one is set.
    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // A missing adapter, or one of another type that fails the cast, both fall back to the
        // standard view click listener.
        try {
            CamPlaybackSnapshotAdapter adapter = (CamPlaybackSnapshotAdapter) getAdapter();
            if (adapter != null){
                adapter.setOnCamPlaybackSnapshotPictureClickListener(l);
            }else {
                super.setOnClickListener(l);
            }
        } catch (ClassCastException e) {
            super.setOnClickListener(l);
        }
    }

}
