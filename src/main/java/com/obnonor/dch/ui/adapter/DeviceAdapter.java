/*
 * Drives an expandable, swipeable device list: each MDDevice is a group row and its virtual
 * devices are child rows. The adapter works on a copy of the manager's device list. It takes that
 * copy at construction only if the list-built sticky event already exists, again on every data-set
 * change through its own observer, and in refreshFullList. Once registered with EventBus, every
 * action result redraws the list. Plug devices show a power button whose state comes from the
 * cached SocketToggle value; tapping it sends the opposite value and animates at once. Groups with
 * children replace the device icon with an expand/collapse arrow.
 */
package com.obnonor.dch.ui.adapter;

import android.content.Context;
import android.database.DataSetObserver;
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
import com.obnonor.dch.MDManager;
import com.obnonor.dch.device.MDAction;
import com.obnonor.dch.device.MDActionHelper;
import com.obnonor.dch.device.MDBaseDevice;
import com.obnonor.dch.device.MDDevice;
import com.obnonor.dch.device.MDVirtualDevice;
import com.obnonor.dch.ui.view.PowerButton;
import com.obnonor.lib.utils.LogUtil;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.belderio.utils.DeviceIconUtil;
import org.belderio.utils.ImageUtils;

public class DeviceAdapter extends BaseSwipeMenuExpandableListAdapter {
    private final static String TAG = "DeviceAdapter";
    private final Context mContext;

    /**
     * Stays null until a copy is taken. getGroupCount and getGroup treat null as an empty list.
     */
    private List<MDDevice> mDeviceList                  = null;

    public DeviceAdapter(final Context context) {
        mContext = context;

        // A sticky event means the manager has already built its list. Without it, the list stays
        // null until a change notification or refreshFullList.
        MDManager.EventDeviceListConstructed evt = EventBus.getDefault().getStickyEvent(MDManager.EventDeviceListConstructed.class);
        if (evt != null) {
            mDeviceList = MDManager.getInstance().getDeviceListCopy();
        }

        // Each notifyDataSetChanged re-copies the list from the manager, so any change
        // notification also picks up added or removed devices.
        registerDataSetObserver(new DataSetObserver() {
            public void onChanged() {
                mDeviceList = MDManager.getInstance().getDeviceListCopy();
                super.onChanged();
            }

            public void onInvalidated() {
                super.onInvalidated();
            }
        });

        // The check avoids registering twice. registerSticky also delivers any stored sticky event
        // of a subscribed type straight away.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().registerSticky(this);
        }
    }

    /**
     * By EventBus naming, this runs on the main thread. The redraw lets power buttons show the
     * newly cached value, and through the observer it also refreshes the list copy.
     */
    public void onEventMainThread(MDAction.EventActionResult event) {
        LogUtil.e("DeviceAdapter Action \""+event.action.getName()+"\" value: " + event.value);
        notifyDataSetChanged();
        return;
    }

    /**
     * Issues a get on SocketToggle for each online plug. No value is read here; rows later read
     * the cached value through MDActionHelper.
     */
    private void getValuesForAllPlugPower() {
        for(MDDevice device : mDeviceList) {
            if ((device.getType() == MDBaseDevice.Type.PlugBasic
                    || device.getType() == MDBaseDevice.Type.PlugAdvanced)
                    && device.isOnline()) {
                MDAction action = device.getAction("SocketToggle");
                if (action != null)
                    action.get(null);
            }
        }
    }

    @Override
    public int getGroupCount() {
        return mDeviceList == null ? 0 : mDeviceList.size();
    }

    @Override
    public MDDevice getGroup(int groupPosition) {
        // Returns null for an index past the end or a missing list. View and swipe methods check
        // for this null.
        return mDeviceList != null && groupPosition < mDeviceList.size() ? mDeviceList.get(groupPosition) : null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public ContentViewWrapper getGroupViewAndReUsable(final int groupPosition, final boolean isExpanded, View convertView, final ViewGroup parent) {
        // reUseable is false only for a freshly inflated row. ContentViewWrapper passes that flag
        // to the swipe-menu base class.
        boolean reUseable = true;
        View row = convertView;
        if (row == null) {
            LayoutInflater infalInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = infalInflater.inflate(R.layout.cell_device, null);
            reUseable = false;
        }
        ImageView iconImageView  = (ImageView) row.findViewById(R.id.node_icon);
        View iconMaskView = row.findViewById(R.id.node_icon_mask);
        FrameLayout iconImageFrame = (FrameLayout) row.findViewById(R.id.node_icon_frame);
        TextView titleTextView = (TextView) row.findViewById(R.id.node_title);
        TextView statusTextView = (TextView) row.findViewById(R.id.status);
        PowerButton powerButton = (PowerButton) row.findViewById(R.id.power_button);

        MDDevice device = getGroup(groupPosition);
        if (device == null) {
            return new ContentViewWrapper(row, reUseable);
        }

        titleTextView.setText(device.getDisplayName());

        // -1 means the device has no status text.
        if (device.getStatusStringId() == -1) {
            statusTextView.setVisibility(View.GONE);
        } else {
            statusTextView.setVisibility(View.VISIBLE);
            statusTextView.setText(device.getStatusStringId());
        }

        // A group with children shows an arrow instead of its icon. The parent is stored as the
        // frame's tag and cast back to ExpandableListView on click.
        Boolean noChild = getChildrenCount(groupPosition) == 0;
        if (noChild) {
            DeviceIconUtil.setIconView(mContext, device, iconImageView, iconMaskView,false);
            iconImageFrame.setOnClickListener(null);
            iconImageFrame.setClickable(false);
        } else {
            iconImageView.setImageResource(isExpanded ? R.drawable.ic_ind_up_gateway : R.drawable.ic_ind_down_gateway);
            iconMaskView.setVisibility(View.GONE);
            iconImageFrame.setTag(parent);

            iconImageFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ExpandableListView eLV = (ExpandableListView) v.getTag();
                    // isExpanded is the state captured when this row was bound. Expanding also
                    // selects the group so it scrolls into view.
                    if (isExpanded) {
                        eLV.collapseGroup(groupPosition);
                    } else {
                        eLV.expandGroup(groupPosition);
                        eLV.setSelectedGroup(groupPosition);
                    }
                }
            });
        }

        if (device.getType() == MDBaseDevice.Type.PlugBasic
                || device.getType() == MDBaseDevice.Type.PlugAdvanced) {
            powerButton.setVisibility(View.VISIBLE);

            // An offline device, a firmware update that is not IDLE, or a required update shows
            // the button in its offline look with no click listener set here.
            if (!device.isOnline() || device.getFirmware().state != MDBaseDevice.Firmware.State.IDLE
                    || device.getFirmware().status == MDBaseDevice.Firmware.Status.REQUIRED ) {
                setPowerButton(powerButton, false, false);
            } else {
                MDAction action = device.getAction("SocketToggle");
                if (action != null) {
                    setPowerButton(powerButton, true, MDActionHelper.getCachedBoolean(action));
                } else {
                    LogUtil.e(TAG, "No SOCKET TOGGLE action found.");
                    setPowerButton(powerButton, false, false);
                }

                powerButton.setTag(groupPosition);
                powerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The device is looked up by position at click time, so the click acts on
                        // whichever device then holds this position.
                        MDAction action = getGroup(groupPosition).getAction("SocketToggle");
                        if (action != null) {
                            LogUtil.i(TAG, "turn on/off Power");
                            boolean powerOn = MDActionHelper.getCachedBoolean(action);
                            // Sends the inverse of the cached value and animates immediately,
                            // without waiting for the result. The resulting EventActionResult then
                            // triggers a redraw.
                            action.set(!powerOn, null);
                            if (powerOn) {
                                ((PowerButton) view).turnOffAnimation();
                            } else {
                                ((PowerButton) view).turnOnAnimation();
                            }
                        }
                    }
                });
            }
        } else {
            powerButton.setVisibility(View.GONE);
        }

        return new ContentViewWrapper(row, reUseable);
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        MDDevice device    = getGroup(groupPosition);
        int      childCount;
        // An offline device or one needing a firmware update reports no children. This also makes
        // its group row show the device icon, not an arrow.
        if (device.isOnline() == false || device.getFirmware().status == MDBaseDevice.Firmware.Status.REQUIRED) {
            childCount = 0;
        } else {
            List<MDVirtualDevice> virtualDeviceList = device.getDevices();
            childCount = virtualDeviceList == null ? 0 : virtualDeviceList.size();
        }
        return childCount;
    }

    @Override
    public MDVirtualDevice getChild(int groupPosition, int childPosition) {
        MDDevice device = getGroup(groupPosition);
        // Offline groups yield null children even when getChildrenCount is not consulted.
        return (device == null || device.isOnline() == false) ? null : device.getSortedDevice(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        MDVirtualDevice virtualDevice = getChild(groupPosition, childPosition);
        // -1 marks a missing child.
        return  virtualDevice != null ? virtualDevice.getId(): -1;
    }

    @Override
    public ContentViewWrapper getChildViewAndReUsable(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        boolean reUseable = true;
        View row = convertView;
        if (row == null) {
            LayoutInflater infalInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = infalInflater.inflate(R.layout.cell_device, null);
            // Child rows reuse the group layout but are indented 64dp on the left and 16dp on the
            // right. The padding is applied only when the row is inflated.
            row.setPadding(ImageUtils.dp2px(mContext, 64), 0, ImageUtils.dp2px(mContext, 16), 0);
            reUseable = false;
        }

        ImageView iconImageView  = (ImageView) row.findViewById(R.id.node_icon);
        View iconMaskView = row.findViewById(R.id.node_icon_mask);
        TextView titleTextView = (TextView) row.findViewById(R.id.node_title);
        TextView statusTextView = (TextView) row.findViewById(R.id.status);
        PowerButton powerButton = (PowerButton) row.findViewById(R.id.power_button);

        MDVirtualDevice device = getChild(groupPosition, childPosition);
        if (device == null) {
            return new ContentViewWrapper(row, reUseable);
        }

        titleTextView.setText(device.getDisplayName());

        // The status label is shown only for offline children.
        if (device.isOnline() == false)
            statusTextView.setVisibility(View.VISIBLE);
        else
            statusTextView.setVisibility(View.GONE);

        DeviceIconUtil.setIconView(mContext, device, iconImageView, iconMaskView,false);
        powerButton.setVisibility(View.GONE);

        return new ContentViewWrapper(row, reUseable);
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, which move as the list changes, so they are not declared
        // stable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Re-copies and redraws first, then requests fresh power values for plugs in the new copy.
     */
    public void refreshFullList() {
        mDeviceList = MDManager.getInstance().getDeviceListCopy();
        notifyDataSetChanged();
        getValuesForAllPlugPower();
    }

    @Override
    public boolean isGroupSwipable(int groupPosition) {
        MDDevice device = getGroup(groupPosition);
        // A group can be swiped only if its device reports it can be unbound.
        return (device != null) ? device.canBeUnbind() : false;
    }

    @Override
    public boolean isChildSwipable(int groupPosition, int childPosition) {
        MDVirtualDevice virtualDevice = getChild(groupPosition, childPosition);
        // Only offline children can be swiped.
        return !virtualDevice.isOnline();
    }

    /**
     * A button that is not ready gets the offline look whatever isOn says. Otherwise isOn picks
     * the on or off state.
     */
    private void setPowerButton(PowerButton button, boolean isReady, boolean isOn) {
        if (!isReady) {
            button.setOffLine();
            return;
        }

        if (isOn) {
            button.setPowerOn();
        } else {
            button.setPowerOff();
        }
    }
}
