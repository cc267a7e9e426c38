/*
 * Displays one snapshot bitmap as a pager page. createFragment is the entry point: it passes the
 * bitmap and click listener in through private setters, and clicks on the page's root layout are
 * forwarded to that listener when one was given.
 */
package com.obnonor.dch.ui.playback.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.drarano.mydlinkmyhome.R;

public class CamPlaybackSnapshotFragment extends Fragment {

    private View.OnClickListener mListener;
    private ImageView mImageView;

    public static CamPlaybackSnapshotFragment createFragment(Bitmap picture, View.OnClickListener listener) {
        CamPlaybackSnapshotFragment fragment = new CamPlaybackSnapshotFragment();
        Bundle arg = new Bundle();
        // The arguments bundle stays empty; the picture and listener live only in fields of this
        // instance.
        fragment.setArguments(arg);
        fragment.setPicture(picture);
        fragment.setOnCamPlaybackSnapshotFragmentClickListener(listener);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_playback_snapshot, container, false);
        layout.setOnClickListener(mPageClickListener);
        mImageView = (ImageView) layout.findViewById(R.id.playback_snapshot_image);
        return layout;
    }

    private void setPicture(final Bitmap picture) {
        // The bitmap is not applied immediately: a runnable is queued on the main looper, and
        // mImageView is read when that runnable runs.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                mImageView.setImageBitmap(picture);
            }
        });

    }

    private void setOnCamPlaybackSnapshotFragmentClickListener(View.OnClickListener listener) {
        mListener = listener;
    }

    /**
     * Reads mListener at click time, so a listener set after the view is created still takes
     * effect.
     */
    private View.OnClickListener mPageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mListener != null)
                mListener.onClick(v);
        }
    };
}
