/*
 * Shows the manual instruction page for connecting a device by Ethernet. The description and
 * illustration come from the device's EthernetInfo. Of the layout's three buttons, only the bottom
 * one is kept, labelled Next. Tapping it opens SearchingDeviceActivity for the same device and
 * finishes the host activity.
 */
package com.obnonor.dch.ui.config.ethernet;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.device.config.ConfigDefaultManual;
import com.obnonor.dch.ui.config.activity.SearchingDeviceActivity;
import com.obnonor.dch.ui.view.ScrollableTextView;

import org.cylatro.utils.ChangeSubStringUtil;

@SuppressLint("ValidFragment")
public class EthernetFragment extends Fragment {

    private String mDescription;
    private int mIconId;

    private ConfigDefaultManual mDevice;
    private EthernetInfo mEthernetInfo;

    private ScrollableTextView mDescriptionTopTextView;
    private ImageView mDescriptionImageView;
    private Button mButtonBottom;

    /**
     * Copies the description and icon id out of the device's EthernetInfo once, so the device must
     * carry a non-null EthernetInfo when the fragment is built.
     */
    public EthernetFragment(ConfigDefaultManual device) {
        mDevice = device;
        mEthernetInfo = mDevice.getEthernetInfo();
        mDescription = mEthernetInfo.getDescription();
        mIconId = mEthernetInfo.getManualIconId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_config_default_device_manual, container, false);
        initialComponent(view);
        initialNextButton();

        return view;
    }

    private void initialComponent(View view) {
        mDescriptionTopTextView = (ScrollableTextView) view.findViewById(R.id.device_manual_description_top);
        mDescriptionImageView = (ImageView) view.findViewById(R.id.device_manual_image);

        // The shared manual layout has three buttons; top and middle are hidden here so only the
        // bottom Next button remains.
        view.findViewById(R.id.device_manual_top_button).setVisibility(View.GONE);
        view.findViewById(R.id.device_manual_middle_button).setVisibility(View.GONE);
        mButtonBottom = (Button) view.findViewById(R.id.device_manual_bottom_button);

        // The description is passed through ChangeSubStringUtil together with the view's current
        // text size before it is shown.
        mDescriptionTopTextView.setText(ChangeSubStringUtil.getNewSubStringToDrawable(getActivity(), mDescriptionTopTextView.getTextSize(), mDescription));
        mDescriptionImageView.setImageResource(mIconId);
    }

    private void initialNextButton() {
        mButtonBottom.setText(getString(R.string.next));
        mButtonBottom.setOnClickListener(nextClickListener);
    }

    /**
     * Finishing the host activity after starting the search screen removes this page from the back
     * stack.
     */
    private final View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Go to SearchingDeviceActivity
            SearchingDeviceActivity.go(getActivity(), mDevice);
            // Finish this Activity
            getActivity().finish();
        }
    };
}
