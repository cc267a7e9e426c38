/*
 * Shows one page of a pager: a description rendered from HTML with a color value filled in, and an
 * image. The two-argument constructor stores both values in the arguments bundle and onCreateView
 * reads them back from it, so a fragment rebuilt through the empty constructor with its saved
 * arguments shows the same page.
 */
package com.obnonor.dch.ui.config.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.ui.view.ScrollableTextView;

public class ZwaveResetPagerFragment extends Fragment {
    /**
     * Keys shared by the constructor that writes the arguments and onCreateView that reads them.
     */
    private static final String ARG_DESCRIPTION = "description";
    private static final String ARG_IMAGE_ID = "imageId";
    private ScrollableTextView mDescriptionView;
    private ImageView mImageView;
    private int mImageId;
    private String mDescription;

    /** For the system, which re-creates the fragment with its arguments. */
    public ZwaveResetPagerFragment() {
    }

    public ZwaveResetPagerFragment(String description, int imageId) {
        Bundle args = new Bundle();
        args.putString(ARG_DESCRIPTION, description);
        args.putInt(ARG_IMAGE_ID, imageId);
        setArguments(args);
    }

    /**
     * The lint suppression covers reading the color resource through getString below.
     */
    @Override
    @SuppressLint("ResourceType")
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Read from the arguments each time the view is built rather than kept only in fields.
        mDescription = getArguments().getString(ARG_DESCRIPTION);
        mImageId = getArguments().getInt(ARG_IMAGE_ID);

        View mView = inflater.inflate(R.layout.fragment_zwave_reset_pager, container, false);
        mDescriptionView = (ScrollableTextView) mView.findViewById(R.id.pager_fragment_description);
        // The r. g. b. byte value of the color string starts at index 3.
        mDescriptionView.setText(
                Html.fromHtml(
                        String.format(mDescription, getString(R.color.gray_pager_dialog).substring(3))));

        mImageView = (ImageView) mView.findViewById(R.id.pager_fragment_image);
        mImageView.setImageResource(mImageId);

        return mView;
    }
}
