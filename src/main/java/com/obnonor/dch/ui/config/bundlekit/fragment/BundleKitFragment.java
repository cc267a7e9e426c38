/*
 * Shows one icon per device in the kit, with a check overlay marking each device that is finished.
 * The layout is picked from the kit's device count. initialComponent then fills the icon slots
 * from each device's small icon and collects the overlay views into mImgCs, in the same order as
 * the devices. onResume asks the shared BundleKitManager, by name, MAC and index, which devices
 * are finished and sets or clears each overlay.
 */
package com.obnonor.dch.ui.config.bundlekit.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.device.config.ConfigDefaultManual;
import com.obnonor.dch.ui.config.bundlekit.BundleKitManager;

public class BundleKitFragment extends Fragment {

    private BundleKitManager mManager;
    /**
     * Overlay views indexed like the kit's devices; its length equals the manager's info size, and
     * checkDeviceSetupStatus relies on every index being filled.
     */
    private ImageView[] mImgCs;
    private ImageView mImg1, mImg2, mImg3, mImg4, mImg5, mImg6, mImg7;
    private ImageView mImgC1, mImgC2, mImgC3, mImgC4, mImgC5, mImgC6, mImgC7;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mManager = BundleKitManager.getInstance();

        // The manager must already exist here, since the device count that picks the layout comes
        // from the singleton.
        int layoutId = getLayoutIdBySize(mManager.getInfoSize());
        View view = inflater.inflate(layoutId, container, false);

        initialComponent(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        checkDeviceSetupStatus();
    }

    /**
     * Only counts of 3, 4 and 7 map to a layout; for any other count id stays 0.
     */
    private int getLayoutIdBySize(int size) {
        int id = 0;
        switch (size) {
            case 3:
                id = R.layout.fragment_bundle_kit_3;
                break;
            case 4:
                id = R.layout.fragment_bundle_kit_4;
                break;
            case 7:
                id = R.layout.fragment_bundle_kit_7;
                break;
        }
        return id;
    }

    private void initialComponent(View view) {

        //Initial mImgCs array lists
        mImgCs = new ImageView[mManager.getInfoSize()];

        // The first three slots are filled without a null check, since the smallest layout holds
        // three devices.
        mImg1 = (ImageView) view.findViewById(R.id.bk_image1);
        mImgC1 = (ImageView) view.findViewById(R.id.bk_image1_check);
        mImgCs[0] = mImgC1;
        mImg1.setImageResource(((ConfigDefaultManual) mManager.getBundleKitInfo().getDevices().get(0)).getDeviceSmallIconId());

        mImg2 = (ImageView) view.findViewById(R.id.bk_image2);
        mImgC2 = (ImageView) view.findViewById(R.id.bk_image2_check);
        mImgCs[1] = mImgC2;
        mImg2.setImageResource(((ConfigDefaultManual) mManager.getBundleKitInfo().getDevices().get(1)).getDeviceSmallIconId());

        mImg3 = (ImageView) view.findViewById(R.id.bk_image3);
        mImgC3 = (ImageView) view.findViewById(R.id.bk_image3_check);
        mImgCs[2] = mImgC3;
        mImg3.setImageResource(((ConfigDefaultManual) mManager.getBundleKitInfo().getDevices().get(2)).getDeviceSmallIconId());

        mImg4 = (ImageView) view.findViewById(R.id.bk_image4);
        mImgC4 = (ImageView) view.findViewById(R.id.bk_image4_check);
        // The fourth to seventh slots exist only in the larger layouts; findViewById gives null
        // when the inflated layout lacks the id. For example, with the 4-device layout slot 4 is
        // filled and slots 5 to 7 are skipped.
        if (mImg4 != null) {
            mImgCs[3] = mImgC4;
            mImg4.setImageResource(((ConfigDefaultManual) mManager.getBundleKitInfo().getDevices().get(3)).getDeviceSmallIconId());
        }

        mImg5 = (ImageView) view.findViewById(R.id.bk_image5);
        mImgC5 = (ImageView) view.findViewById(R.id.bk_image5_check);
        if (mImg5 != null) {
            mImgCs[4] = mImgC5;
            mImg5.setImageResource(((ConfigDefaultManual) mManager.getBundleKitInfo().getDevices().get(4)).getDeviceSmallIconId());
        }

        mImg6 = (ImageView) view.findViewById(R.id.bk_image6);
        mImgC6 = (ImageView) view.findViewById(R.id.bk_image6_check);
        if (mImg6 != null) {
            mImgCs[5] = mImgC6;
            mImg6.setImageResource(((ConfigDefaultManual) mManager.getBundleKitInfo().getDevices().get(5)).getDeviceSmallIconId());
        }

        mImg7 = (ImageView) view.findViewById(R.id.bk_image7);
        mImgC7 = (ImageView) view.findViewById(R.id.bk_image7_check);
        if (mImg7 != null) {
            mImgCs[6] = mImgC7;
            mImg7.setImageResource(((ConfigDefaultManual) mManager.getBundleKitInfo().getDevices().get(6)).getDeviceSmallIconId());
        }

    }

    private void checkDeviceSetupStatus() {
        for (int index = 0; index < mManager.getInfoSize(); index++) {
            String deviceName = mManager.getBundleKitInfo().getDevice(index).getDeviceName();
            String deviceMac = mManager.getBundleKitInfo().getDevice(index).getDeviceMac();
            // A finished device gets the checkmark; resource 0 clears the overlay, so a device no
            // longer reported as finished loses its mark. For example, if only index 1 is
            // finished, only mImgCs[1] shows a checkmark.
            int iconId = mManager.checkIsFinished(deviceName, deviceMac, index) ? R.drawable.checkmark : 0;
            mImgCs[index].setImageResource(iconId);

        }
    }

}
