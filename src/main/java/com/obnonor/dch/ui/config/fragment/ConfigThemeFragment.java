/*
 * Lets the user name a device being configured and pick either a built-in icon or a photo for it,
 * on top of the inherited theme screen, and hands the choices back through getters. The fragment
 * registers itself as its own theme listener, so the base class's icon picks, resets and photo
 * changes come back into the callbacks below and update the shared mIcon and mPhoto state.
 * setBaseDevice uses views created in onCreateView, so it must be called after the view exists; it
 * seeds the default title and icon and may reveal the password field.
 */
package com.obnonor.dch.ui.config.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.device.MDBaseDevice;
import com.obnonor.dch.device.ipcam.MDBaseIpcam;
import com.obnonor.dch.device.ipcam.MDHNipcaAuthCamera;
import com.obnonor.dch.ui.config.BGImageConfig;
import com.obnonor.dch.ui.config.DeviceImageConfig;
import com.obnonor.dch.ui.fragment.DetailThemeFragment;

public class ConfigThemeFragment extends DetailThemeFragment implements DetailThemeFragment.OnThemeChangedListener {

    private MDBaseDevice mBaseDevice;
    private TextView mPasswordDescription;
    private EditText mPasswordEditText;
    private Bitmap mPhoto;
    private DeviceImageConfig.DeviceIcon mIcon;

    private View.OnClickListener mConfigIconOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Copies the current name into the inherited title before the base icon handler runs,
            // so that handler sees the latest typed text (or the model when the field is empty).
            mTitle = getName();
            mIconOnClickListener.onClick(v);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setMode(Mode.DEVICE);
        // Registering itself as listener routes the base class's name, icon and photo events into
        // the callbacks at the end of this class.
        setListener(this);

        View v = inflater.inflate(R.layout.fragment_config_theme, container, false);

        mTitleEditText = (EditText) v.findViewById(R.id.config_device_setup_device_edit1);
        mTitleEditText.setOnEditorActionListener(mTitleEditorActionListener);
        mPasswordEditText = (EditText) v.findViewById(R.id.config_device_setup_device_edit2);
        mPasswordDescription = (TextView) v.findViewById(R.id.new_device_setup_description2);
        mIconView = (ImageView) v.findViewById(R.id.config_device_setup_device_image);
        mIconView.setOnClickListener(mConfigIconOnClickListener);

        return v;
    }

    public String getName() {
        // An empty field falls back to the device model, so mBaseDevice must already be set
        // through setBaseDevice.
        return mTitleEditText.getText().toString().length() > 0? mTitleEditText.getText().toString():mBaseDevice.getModel();
    }

    public String getPassword() {
        return mPasswordEditText.getText().toString();
    }

    public void focusPassword() {
        mPasswordEditText.requestFocus();
    }

    /**
     * True when a photo is chosen, or when the chosen icon differs from the default for the
     * device's type.
     */
    public boolean isDirty() {
        if(useIcon()){
            if(mIcon != DeviceImageConfig.getDefaultIcon(mBaseDevice.getType())){
                return true;
            }
            else{
                return false;
            }
        }
        // if user choose a photo as icon,it will be the changed icon
        else{
            return true;
        }
    }

    public boolean useIcon() {
        // useIcon and usePhoto always return opposite values, both keyed only on whether mPhoto is
        // null.
        if(mPhoto == null){
            return true;
        }
        else{
            return false;
        }
    }

    public DeviceImageConfig.DeviceIcon getIcon() {
        return mIcon;
    }

    public boolean usePhoto() {
        if(mPhoto != null){
            return true;
        }
        else{
            return false;
        }
    }

    public Bitmap getPhoto() {
        return mPhoto;
    }

    public String getBgColor() {
        return mBGColor.getColorString();
    }

    public void setBaseDevice(MDBaseDevice baseDevice) {
        // Needs onCreateView to have run, since it writes to mIconView and may change the password
        // views; it resets title and icon to the defaults for the device's type.
        mBaseDevice = baseDevice;
        mTitle = mBaseDevice.getModel();
        mIcon = DeviceImageConfig.getDefaultIcon(mBaseDevice.getType());
        int iconId = DeviceImageConfig.getOnlineDetailIconResId(mIcon);

        mIconView.setImageResource(iconId);

        // The password field and its description are made visible only for IP cameras that are not
        // MDHNipcaAuthCamera; for any other device their visibility stays as set elsewhere.
        if (mBaseDevice instanceof MDBaseIpcam) {
            if (!(mBaseDevice instanceof MDHNipcaAuthCamera)) {
                mPasswordEditText.setVisibility(View.VISIBLE);
                mPasswordDescription.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setIcon(DeviceImageConfig.DeviceIcon icon) {
        // Clearing the photo switches back to icon mode, so useIcon becomes true and isDirty goes
        // back to comparing the icon with the type's default.
        mPhoto = null;
        mIcon = icon;
        int iconId = DeviceImageConfig.getOnlineDetailIconResId(icon);
        int color = getActivity().getResources().getColor(DeviceImageConfig.getIconColor(icon));
        setIcon(iconId, color);
        BGImageConfig.BGColor bgColor = DeviceImageConfig.getBGColor(icon);
        setBGColor(bgColor);
    }

    @Override
    public boolean onNameChanged(String s) {
        return true;
    }

    @Override
    public void onNameFocusChanged(Boolean hasFocusee) {}

    @Override
    public void onIconPicked(int i) {
        // i is used as an index into the enum's declaration order; for example 0 selects the first
        // DeviceIcon constant.
        setIcon(DeviceImageConfig.DeviceIcon.values()[i]);
    }

    @Override
    public void onPhotoChanged(Bitmap bitmap, String bgColorString) {
        // Only the bitmap is kept here; mIcon keeps its last value and bgColorString is not stored
        // by this method.
        mPhoto = bitmap;
    }

    @Override
    public void onIconReset() {
        // Restores the type's default icon through setIcon, which also clears any photo, so
        // isDirty returns false afterwards.
        setIcon(DeviceImageConfig.getDefaultIcon(mBaseDevice.getType()));
    }
}
