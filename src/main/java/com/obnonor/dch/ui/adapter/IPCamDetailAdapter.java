/*
 * Builds a camera's detail list: one row for each action type the camera supports, plus an
 * information row that is always there, and none of the rows has children. The constructor treats
 * the base adapter's device as a camera, fills the row list from its capability checks, then calls
 * getValuesForActions. Every row uses the same image-indicator layout and differs only in its
 * title and in whether the new-info image shows.
 */
package com.obnonor.dch.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.device.MDBaseDevice;
import com.obnonor.dch.device.ipcam.MDBaseIpcam;
import com.obnonor.lib.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class IPCamDetailAdapter extends DeviceDetailAdapter {
    private static final String TAG = "IPCamDetailAdapter";
    private MDBaseIpcam mCam;
    private List<ActionType> mDisplayedActions = new ArrayList<ActionType>();

    public IPCamDetailAdapter(Context context, MDBaseDevice device) {
        super(context, device);
        // The device must be an MDBaseIpcam or the cast throws ClassCastException; a null device
        // stays null and leaves only the Info row.
        mCam = (MDBaseIpcam) mDevice;

        getDisplayedActions();
        getValuesForActions();
    }

    private void getDisplayedActions() {
        // Rows follow ActionType's declaration order, and constants without a case here are left
        // out; a camera where only hasMotionPir is true gets two rows, the motion detection toggle
        // and Info.
        for (ActionType type : ActionType.values()) {
            switch (type) {
                case IPCamMotionDetectionToggle:
                    if (mCam != null && (mCam.hasMotionDetection() || mCam.hasMotionPir())) {
                        mDisplayedActions.add(type);
                    }
                    break;

                case IPCamSoundDetectionToggle:
                    if (mCam != null && (mCam.hasSoundDetection())) {
                        mDisplayedActions.add(type);
                    }
                    break;

                case IPCamCeilingMount:
                    if (mCam != null && mCam.hasCeilingMount()) {
                        mDisplayedActions.add(type);
                    }
                    break;

                case Info: // Always display info
                    mDisplayedActions.add(type);
                    break;
            }
        }
    }

    /**
     * Every action type maps to this one layout, so the layout check in getGroupView always
     * compares against the same id.
     */
    private int getListId(ActionType item) {

        switch (item) {
            default:
                return R.layout.cell_device_detail_image_indicator;

        }
    }

    @Override
    public ActionType getGroup(int groupPosition) {
        return mDisplayedActions.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mDisplayedActions.size();
    }

    @Override
    public long getGroupId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        LogUtil.d(TAG, "GET GROUP VIEW ");

        ActionType actionType = getGroup(groupPosition);
        int mCurrentViewId = getListId(actionType);

        View row = convertView;

        // A new row is inflated when there is nothing to recycle or the recycled view's id differs
        // from the layout resource id; the null test comes first, so getId is never called on
        // null.
        if (row == null || (mCurrentViewId != convertView.getId())) {
            LayoutInflater infalInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = infalInflater.inflate(mCurrentViewId, null);
        }

        TextView mDetailItemTitle = (TextView) row.findViewById(R.id.detail_list_title);
        ImageView mImageStatusView = (ImageView) row.findViewById(R.id.detail_list_image_status);

        String mDetailTitleString;

        switch (actionType) {
            case IPCamSoundDetectionToggle:
                mDetailTitleString = mContext.getString(R.string.sound_detection);
                mImageStatusView.setVisibility(View.GONE);
                break;
            case IPCamMotionDetectionToggle:
                mDetailTitleString = mContext.getString(R.string.motion_detection);
                mImageStatusView.setVisibility(View.GONE);
                break;
            case IPCamCeilingMount:
                mDetailTitleString = mContext.getString(R.string.image_settings);
                mImageStatusView.setVisibility(View.GONE);
                break;
            default:
                mDetailTitleString = mContext.getString(R.string.information);
                // The Info row shows the new-info image whenever the firmware status is anything
                // but UP_TO_DATE; the other rows hide it explicitly, because a recycled row may
                // still have it visible.
                boolean hasNewFW = mDevice.getFirmware().status != MDBaseDevice.Firmware.Status.UP_TO_DATE;
                mImageStatusView.setImageResource(R.drawable.ic_device_newinfo);
                mImageStatusView.setVisibility(hasNewFW ? View.VISIBLE : View.GONE);
                break;
        }
        // TITLE
        mDetailItemTitle.setText(mDetailTitleString);

        return row;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {

        return 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {

        return null;
    }

    @Override
    public int getChildrenCount(int groupPosition) {

        return 0;

    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, and the action list is only filled in the constructor, so a position
        // always maps to the same action type.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {

        return true;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    public interface OnCgiRespondListener {
        void onSoundDetectionCgiRespond();
    }

}
