/*
 * Shows the devices of one group as rows of a swipeable expandable list, and no row has children.
 * Building the adapter takes the group's device list, subscribes to the default EventBus and asks
 * each online plug for its SocketToggle value. After that, status and action-result events redraw
 * the rows, and a device turning READY gets its SocketToggle value requested again. Each row shows
 * name, status text and icon, and plugs also get a power button whose state comes from the cached
 * SocketToggle value and whose click sets the opposite value.
 */
package com.obnonor.dch.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.allen.expandablelistview.BaseSwipeMenuExpandableListAdapter;
import com.baoyz.swipemenulistview.ContentViewWrapper;
import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.device.MDAction;
import com.obnonor.dch.device.MDActionHelper;
import com.obnonor.dch.device.MDBaseDevice;
import com.obnonor.dch.device.MDDevice;
import com.obnonor.dch.group.MDGroup;
import com.obnonor.dch.ui.view.PowerButton;
import com.obnonor.lib.utils.LogUtil;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.belderio.utils.DeviceIconUtil;

public class GroupDeviceAdapter extends BaseSwipeMenuExpandableListAdapter {

    private static final String TAG = "GroupDeviceAdapter";

    private final Context mContext;

    private final MDGroup mGroup;
    /**
     * Kept as returned by the group; only refresh() fetches it again, so rows follow the group's
     * membership after that call.
     */
    private List<MDBaseDevice> mDeviceList = null;

    public GroupDeviceAdapter(Context context, MDGroup group) {
        mContext = context;
        mGroup = group;
        mDeviceList = mGroup.getDeviceList();

        // Registering lets the two onEventMainThread methods receive EventBus posts on the main
        // thread, where notifyDataSetChanged may be called.
        EventBus.getDefault().register(this);

        getValuesForAllPlugPower();
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(MDDevice.EventStatusChanged event) {
        LogUtil.e("GroupDeviceAdapter Device \"" + event.device + "\" status: " + event.status);
        // The redraw comes first, so the row's status text and power-button enabling change at
        // once; the socket value is only requested afterwards.
        notifyDataSetChanged();

        getValuesForPlugPower(event);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(MDAction.EventActionResult event) {
        LogUtil.e("GroupDeviceAdapter Action \"" + event.action.getName() + "\" value: " + event.value);
        // Every row is redrawn because the power buttons take their on/off state from
        // MDActionHelper's cached value for the action.
        notifyDataSetChanged();
    }

    /**
     * Only the READY status triggers a request, and only for devices that expose a SocketToggle
     * action.
     */
    private void getValuesForPlugPower(MDDevice.EventStatusChanged event) {
        if (event.status == MDDevice.Status.READY) {
            MDAction action = event.device.getAction("SocketToggle");
            if (action != null) {
                action.get(null);
            }
        }
    }

    /**
     * Unlike the event path, this only asks MDDevice plugs (PlugBasic or PlugAdvanced) that are
     * online, so offline plugs and other device kinds send no request.
     */
    private void getValuesForAllPlugPower() {
        for (MDBaseDevice device : mDeviceList) {
            if (device instanceof MDDevice) {
                if ((device.getType() == MDBaseDevice.Type.PlugBasic || device.getType() == MDBaseDevice.Type.PlugAdvanced)
                        && device.isOnline()) {
                    MDAction action = device.getAction("SocketToggle");
                    if (action != null) {
                        action.get(null);
                    }
                }
            }
        }
    }

    @Override
    public int getGroupCount() {
        return mDeviceList.size();
    }

    @Override
    public MDBaseDevice getGroup(int groupPosition) {
        return mDeviceList.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are the positions themselves and hasStableIds is false, so an id moves to another
        // device when the list changes.
        return groupPosition;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every row has zero children, which is why getChild returns null and the child view
        // method builds nothing.
        return 0;
    }

    @Override
    public ContentViewWrapper getGroupViewAndReUsable(final int groupPosition, final boolean isExpanded,
                                                      View convertView, final ViewGroup parent) {
        // Reported back through ContentViewWrapper: true when convertView was recycled, false when
        // the row was just inflated.
        boolean reUseable = true;
        View row = convertView;

        if (row == null) {
            LayoutInflater infalInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = infalInflater.inflate(R.layout.cell_group_device, null);
            reUseable = false;
        }

        ImageView iconImageView = (ImageView) row.findViewById(R.id.node_icon);
        View iconMaskView = row.findViewById(R.id.node_icon_mask);
        FrameLayout iconImageFrame = (FrameLayout) row.findViewById(R.id.node_icon_frame);
        TextView titleTextView = (TextView) row.findViewById(R.id.node_title);
        TextView statusTextView = (TextView) row.findViewById(R.id.status);
        PowerButton powerButton = (PowerButton) row.findViewById(R.id.power_button);

        final MDBaseDevice baseDevice = getGroup(groupPosition);

        titleTextView.setText(baseDevice.getDisplayName());

        // A status string id of -1 means there is no status, so the view is GONE and frees its
        // space; any other value is shown as a string resource.
        if (baseDevice.getStatusStringId() == -1) {
            statusTextView.setVisibility(View.GONE);
        } else {
            statusTextView.setVisibility(View.VISIBLE);
            statusTextView.setText(baseDevice.getStatusStringId());
        }

        // getChildrenCount is 0 for every position, so the icon is drawn through DeviceIconUtil
        // with the mask view passed along.
        Boolean noChild = this.getChildrenCount(groupPosition) == 0;
        if (noChild) {
            DeviceIconUtil.setIconView(mContext, baseDevice, iconImageView, iconMaskView, false);
        } else {
            iconImageView.setImageResource(isExpanded ? R.drawable.ic_ind_up : R.drawable.ic_ind_down);
            iconMaskView.setVisibility(View.GONE);
            iconImageFrame.setTag(parent);
            iconImageFrame.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ExpandableListView eLV = (ExpandableListView) v.getTag();
                    if (isExpanded) {
                        eLV.collapseGroup(groupPosition);
                    } else {
                        eLV.expandGroup(groupPosition);
                        eLV.setSelectedGroup(groupPosition);
                    }
                }
            });
        }


        if (baseDevice instanceof MDDevice) {
            // Set power button
            if (baseDevice.getType() == MDBaseDevice.Type.PlugBasic || baseDevice.getType() == MDBaseDevice.Type.PlugAdvanced) {
                powerButton.setVisibility(View.VISIBLE);
                // Enabled only when all three hold: the device is online, its firmware state is
                // IDLE and its firmware status is not REQUIRED; an online plug whose status is
                // REQUIRED gets the offline look.
                if (baseDevice.isOnline() && baseDevice.getFirmware().state == MDBaseDevice.Firmware.State.IDLE && baseDevice.getFirmware().status != MDBaseDevice.Firmware.Status.REQUIRED) {
                    MDAction action = baseDevice.getAction("SocketToggle");
                    if (action != null) {
                        // The shown state is the cached boolean for the action; no new request is
                        // made while drawing.
                        boolean isOn = MDActionHelper.getCachedBoolean(action);
                        setPowerButton(powerButton, true, isOn);
                    } else {
                        LogUtil.e(TAG, "No SOCKET TOGGLE action found.");
                        setPowerButton(powerButton, false, false);
                    }

                    // The position is stored on the button so the click resolves the device from
                    // the current list at click time.
                    powerButton.setTag(groupPosition);

                    powerButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int groupPosition = (Integer) v.getTag();
                            MDAction action = getGroup(groupPosition).getAction("SocketToggle");
                            if (action != null) {
                                LogUtil.i(TAG, "turn on/off Power");
                                boolean isPowerOnCached = MDActionHelper.getCachedBoolean(action);
                                // Sends the inverse of the cached value; with cached true it sends
                                // false and plays the turn-off animation, and the animation starts
                                // right away, not on a result.
                                action.set(!isPowerOnCached, null);

                                if (isPowerOnCached) {
                                    ((PowerButton) v).turnOffAnimation();
                                } else {
                                    ((PowerButton) v).turnOnAnimation();
                                }
                            }

                        }
                    });
                } else {
                    setPowerButton(powerButton, false, false);
                }
            } else {
                // Non-plug MDDevice rows use GONE, while devices that are not MDDevice use
                // INVISIBLE, which keeps the button's space in the row.
                powerButton.setVisibility(View.GONE);
            }
        } else {
            powerButton.setVisibility(View.INVISIBLE);
        }

        return new ContentViewWrapper(row, reUseable);

    }

    /**
     * With enabled false the offline look is shown whatever isOn is; otherwise isOn picks power on
     * or power off.
     */
    private void setPowerButton(PowerButton powerButton, boolean enabled, boolean isOn) {
        if (!enabled) {
            powerButton.setOffLine();
        } else {
            if (isOn) {
                powerButton.setPowerOn();
            } else {
                powerButton.setPowerOff();
            }
        }
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    @Override
    public ContentViewWrapper getChildViewAndReUsable(int groupPosition, int childPosition, boolean isLastChild,
                                                      View convertView, ViewGroup parent) {
        return null;
    }

    /**
     * Call this after the group's membership changes; events alone only redraw the list held
     * before.
     */
    public void refresh() {
        mDeviceList = mGroup.getDeviceList();
        notifyDataSetChanged();
    }

    @Override
    public boolean isGroupSwipable(int groupPosition) {
        return true;
    }

    @Override
    public boolean isChildSwipable(int groupPosition, int childPosition) {
        return false;
    }

}
