/*
 * Supplies pager pages one fragment per bitmap, creating a new fragment on each getItem call and
 * recording it in mFragments at that position. The click listener is handed to each fragment when
 * the fragment is created, so the listener must be set before pages are built, or those pages get
 * whatever listener was current, possibly none.
 */
package com.obnonor.dch.ui.playback.adapter;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;

import com.obnonor.dch.ui.playback.fragment.CamPlaybackSnapshotFragment;

public class CamPlaybackSnapshotAdapter extends FragmentStatePagerAdapter {

    private Bitmap[] mPictures;
    private CamPlaybackSnapshotFragment[] mFragments;
    private View.OnClickListener mListener;

    public CamPlaybackSnapshotAdapter(FragmentManager fm, Bitmap[] pictures) {
        super(fm);
        mPictures = pictures;
        mFragments = new CamPlaybackSnapshotFragment[mPictures.length];

    }

    @Override
    public Fragment getItem(int position) {
        mFragments[position] = CamPlaybackSnapshotFragment.createFragment(mPictures[position], mListener);
        return mFragments[position];
    }

    @Override
    public int getCount() {
        return mPictures.length;
    }

    public void setOnCamPlaybackSnapshotPictureClickListener(View.OnClickListener listener) {
        mListener = listener;
    }

}
