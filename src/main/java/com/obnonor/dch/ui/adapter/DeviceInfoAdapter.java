/*
 * Builds the rows of a device information list for one device: the constructor picks which rows
 * apply from the device's class and type and which device actions back them, then getView fills a
 * layout per row and wires its button. The click listeners are fields shared across rows. They
 * confirm through dialogs, then call the device, the cloud or the SD playback manager. When done
 * they either open MainActivity or call refresh, which redraws the list on the UI thread. The code
 * casts the Context to BaseToolbarActivity and BaseActivity for progress dialogs and error
 * handling, so it only works when given such an activity.
 */
package com.obnonor.dch.ui.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.MDManager;
import com.obnonor.dch.cloud.MDCloud;
import com.obnonor.dch.device.MDAction;
import com.obnonor.dch.device.MDActionHelper;
import com.obnonor.dch.device.MDBaseDevice;
import com.obnonor.dch.device.MDDevice;
import com.obnonor.dch.device.MDDeviceInfo;
import com.obnonor.dch.device.MDVirtualDevice;
import com.obnonor.dch.device.config.ZwaveResetInfo;
import com.obnonor.dch.device.ipcam.MDBaseIpcam;
import com.obnonor.dch.device.ipcam.nipca.sdplayback.SdCardInfo;
import com.obnonor.dch.device.ipcam.nipca.sdplayback.SdPlaybackManager;
import com.obnonor.dch.ui.activity.BaseActivity;
import com.obnonor.dch.ui.activity.BaseToolbarActivity;
import com.obnonor.dch.ui.activity.MainActivity;
import com.obnonor.dch.ui.config.activity.PagerDialogActivity;
import com.obnonor.dch.ui.view.CustomButton;
import com.obnonor.lib.utils.DialogUtil;
import com.obnonor.lib.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.lanlato.utils.Promise;

public class DeviceInfoAdapter extends BaseAdapter {
    private static final String TAG = "DeviceInfoAdapter";

    private final Context mContext;
    private final MDBaseDevice mDevice;
    /**
     * Each constant is one possible row, and declaration order fixes row order. The names of
     * WIFIPassword, FactoryReset, ZWaveUnpair and BateryLevel are also used as the action names
     * looked up on the device, so renaming a constant changes which action is found.
     */
    public enum InfoActionType {
        DEVICE_NAME, FirmwareVersion, MAC, DEVICE_TIMEZONE, MYDLINK_NUMBER, SDCard,
        IPCamFactoryReset, VIRTUAL_DEVICE_NAME, BateryLevel, NODE_ID, WIFIPassword, FactoryReset, ZWaveUnpair;
        
        /**
         * Matches the exact, case-sensitive constant name and falls back to DEVICE_NAME when
         * nothing matches. For example "WIFIPassword" gives WIFIPassword, but "wifipassword" gives
         * DEVICE_NAME, which the value fetch treats as needing nothing.
         */
        public static InfoActionType fromString(String name) {
            for( InfoActionType type : InfoActionType.values()){
                if( name.equals( type.name())) return type;
            }
            return DEVICE_NAME;
        }
    }
    /**
     * Device actions behind the dynamic rows, collected together with their rows in
     * getDisplayedActions. Only these are considered when values are requested at construction.
     */
    private List<MDAction> mSupportedActions = new ArrayList<MDAction>();
    /**
     * Row model with one entry per list row, in enum order. getCount, getItem and getView read it,
     * and it is never changed after construction.
     */
    private List<InfoActionType> mDisplayedActions = new ArrayList<InfoActionType>();

    /**
     * Asks for confirmation, shows a progress dialog, then starts formatting. Every progress or
     * result callback calls refresh, so the SD row queries the card status again. The progress
     * dialog is dismissed only on error or completion. The listener is attached only while
     * enableFormatSDCardButton enables the button. Its MDBaseIpcam cast matches the SDCard row,
     * which exists only for such devices.
     */
    private View.OnClickListener mFormatSDCardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DialogUtil.show(mContext, R.string.alert_format_sdcard,
                    R.string.alert_format_sdcard_message, R.string.format,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((BaseToolbarActivity) mContext).showProgressDialog();
                            final SdPlaybackManager sdPlaybackManager = ((MDBaseIpcam) mDevice)
                                    .getSdPlaybackManager();
                            sdPlaybackManager.formattingSdcard(new SdPlaybackManager.OnFormattingListener() {

                                @Override
                                public void onProgress(SdCardInfo result) {
                                    LogUtil.i(TAG, "formattingSdcard onProgress");
                                    // refresh posts to the UI thread, so it can be called from
                                    // these callbacks whichever thread delivers them.
                                    refresh();
                                }

                                @Override
                                public void onError(Exception exception) {
                                    LogUtil.i(TAG, "formattingSdcard onError : " + exception);
                                    ((BaseToolbarActivity) mContext).dismissProgressDialog();
                                    refresh();
                                }

                                @Override
                                public void onComplete(SdCardInfo result) {
                                    LogUtil.i(TAG, "formattingSdcard onComplete");
                                    ((BaseToolbarActivity) mContext).dismissProgressDialog();
                                    ((BaseToolbarActivity) mContext).showAlertDialog(R.string.format_success);
                                    refresh();
                                }
                            });
                        }
                    }, R.string.cancel, null);
        }
    };

    /**
     * Asks for the new password in a plain text field and passes whatever was typed, including an
     * empty string, to the device's WIFIPassword action. The row's shown value is not changed
     * here.
     */
    private View.OnClickListener mChangeWifiPasswordListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final EditText editText = new EditText(mContext);
            AlertDialog.Builder editDialog = new AlertDialog.Builder(mContext);
            editDialog.setTitle(R.string.new_wifi_password);
            editDialog.setView(editText);
            editDialog.setNegativeButton(R.string.cancel, null);
            editDialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String newPassword = editText.getText().toString();
                    mDevice.getInfo().getAction("WIFIPassword").set(newPassword,null);
                }

            });
            editDialog.show();
        }
    };

    /**
     * When the model string contains the door-lock name, it first sends the unpair request through
     * the parent device of the virtual device, which assumes mDevice is an MDVirtualDevice. It
     * then shows the reset guide pages for the model in every case, and finishing the guide opens
     * MainActivity.
     */
    private View.OnClickListener mUnpairClickListener =  new View.OnClickListener(){
        public void onClick(View v) {
          
            // enter MainActivity if click Finish Button
            if( mDevice.getModel().contains("Yale Door Lock") ){
                MDDevice rootDevice = ((MDVirtualDevice) mDevice).getDevice();
                rootDevice.hnapSetZWaveUnpair();
            }
            
            PagerDialogActivity.show(mContext, mContext.getString(R.string.setup_dialog_reset_device),
                    true, ZwaveResetInfo.getInfoByName(mContext, mDevice.getModel()), new  PagerDialogActivity.OnFinishPageDialogListener(){
                        public void onFinish() {
                            MainActivity.go(mContext);
                        }
                    });
        }
    };
    
    /**
     * Shared by the IPCamFactoryReset and FactoryReset rows. A camera is removed from the cloud
     * first and dropped from the local manager only after that succeeds, then MainActivity opens;
     * a failure goes to the activity's DefaultFail. Any other device runs its FactoryReset action,
     * if it has one, with no navigation afterwards.
     */
    private View.OnClickListener mResetClickListener = new View.OnClickListener() {
        
        public void onClick(View v) {
            DialogUtil.show(mContext, R.string.alert_remove_device,R.string.alert_remove_device_message, R.string.yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (mDevice instanceof MDBaseIpcam) {
                                
                                MDCloud cloud = MDManager.getInstance().getCloud();
                                cloud.removeDevice((MDDevice)mDevice)
                                   .done(new Promise.Done<Boolean>() {
                                       public void onDone(Boolean result) {
                                           MDManager.getInstance().removeDevice((MDDevice)mDevice);
                                           MainActivity.go(mContext);
                                       }
                                   }).fail(((BaseActivity)mContext). new DefaultFail("DeviceInfoAdapter MDCloud.removeDevice", true));
                            } else {
                                MDAction action = mDevice.getInfo().getAction("FactoryReset");
                                if( action != null ) action.set(null, null);
                            }
                        }
                    }, R.string.no, null);
        }
    };
    

    /**
     * Two dialogs in a row: an offer to upgrade, then a warning not to power off. The upgrade
     * starts in the DOWNLOADING state only after the warning is acknowledged. Success opens
     * MainActivity, and a failure goes to the activity's DefaultFail.
     */
    private View.OnClickListener mFwUpgradeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            DialogUtil.show(mContext, 
                    R.string.new_fw_available_upgrade,
                    R.string.ok,
                    new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DialogUtil.alert(mContext, R.string.do_not_power_off_device, R.string.ok, 
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            mDevice.upgradeFirmware( MDBaseDevice.Firmware.State.DOWNLOADING )
                                                   .done( new Promise.Done<Boolean>() {
                                                       @Override
                                                        public void onDone(Boolean result) {
                                                            MainActivity.go(mContext);
                                                        }
                                                   })
                                                   .fail( ((BaseActivity)mContext).new DefaultFail("DeviceInfoAdapter mDevice.upgradeFirmware", true));
                                        }
                                    }
                            );
                            
                        }
                    }, R.string.not_now, null);

            
        }
    };

    /**
     * The row set is fixed here once; later only the values are redrawn. getDisplayedActions must
     * run first, because the value fetch loops over the actions it collects.
     */
    public DeviceInfoAdapter(Context context, MDBaseDevice device) {
        mContext = context;
        mDevice = device;

        getDisplayedActions();
        getValuesForDynDisplayedActions();
    }

    /**
     * Rows appear in enum declaration order, so MAC always comes before SDCard.
     */
    private void getDisplayedActions() {
        InfoActionType[] actions = InfoActionType.values();
        for ( int i = 0; i < actions.length; ++i ) {
            InfoActionType action = actions[i];
            switch ( action ) {
            case DEVICE_NAME:
            case FirmwareVersion:
            case MAC:
            case DEVICE_TIMEZONE:
                // Only MDDevice instances get these four rows.
                if (mDevice instanceof MDDevice)
                    mDisplayedActions.add(action);
                break;
            case MYDLINK_NUMBER:
            case IPCamFactoryReset:
                if (mDevice instanceof MDBaseIpcam)
                    mDisplayedActions.add(action);
                break;
            case VIRTUAL_DEVICE_NAME:
            case NODE_ID:
                if (mDevice instanceof MDVirtualDevice)
                    mDisplayedActions.add(action);
                break;
            case SDCard:
                // The cast runs only when the instanceof check passes, because && short-circuits.
                if (mDevice instanceof MDBaseIpcam && ((MDBaseIpcam) mDevice).hasSdPlayback())
                    mDisplayedActions.add(action);
                break;
            case BateryLevel :
                // The battery row is chosen by device type, not class. Its action comes from the
                // device itself, while the rows below look theirs up through getInfo.
                if ( mDevice.getType() == MDBaseDevice.Type.Meter ) {
                    mSupportedActions.add(mDevice.getAction(action.name()));
                    mDisplayedActions.add(action);
                }
                break;
            case WIFIPassword:
            case ZWaveUnpair:
            case FactoryReset:
                // These rows exist only when the device info exposes an action with the same
                // name.
                MDAction mdAction = mDevice.getInfo().getAction(action.name());
                if ( mdAction != null ) {
                    mSupportedActions.add(mdAction);
                    mDisplayedActions.add(action);
                }
                break;
            }
        }
    }
    
    /**
     * Requests fresh values only for the battery and password actions and does not wait for the
     * results. getView later shows whatever value is cached at draw time.
     */
    private void getValuesForDynDisplayedActions() {
        for( MDAction action : mSupportedActions ) {
            InfoActionType enumType = InfoActionType.fromString(action.getName());
            switch( enumType ) {
            case BateryLevel:
            case WIFIPassword :
                action.get(null);
                break;
            default:
            }
        }
    }

    @Override
    public int getCount() {
        return mDisplayedActions.size();
    }

    @Override
    public InfoActionType getItem(int position) {
        return mDisplayedActions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        InfoActionType action = getItem(position);
        String infoTitleString = null;
        String infoDataString = null;
        String infoButtonString;

        // A recycled row is reused only when its id equals the layout id this row type needs;
        // otherwise a new row is inflated. The row types use different layouts with different
        // children.
        int mCurrentViewId = getListId( action );
        View row = convertView;
        if (row == null || mCurrentViewId != convertView.getId()) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(mCurrentViewId, null);
        }
        TextView mInfoTitleText = (TextView) row.findViewById(R.id.list_title);
        final TextView mInfoDataText = (TextView) row.findViewById(R.id.list_data);
        // Any case below that touches button must map to a button layout in getListId.
        final CustomButton button = (CustomButton) row.findViewById(R.id.info_item_button);
        
        MDDeviceInfo info = mDevice.getInfo();
        switch (action) {
        case DEVICE_NAME:
        case VIRTUAL_DEVICE_NAME:
            infoTitleString = mContext.getString(R.string.product_name);
            infoDataString = info.getProductName();
            break;
        case FirmwareVersion:
            infoTitleString = mContext.getString(R.string.firmware_version);
            infoDataString = info.getFirmware();
            infoButtonString = mContext.getString(R.string.new_firmware_available);
            button.setText(infoButtonString);
            button.setOnClickListener(mFwUpgradeClickListener);
            // The upgrade button shows for every firmware status except UP_TO_DATE.
            boolean hasNewFW = mDevice.getFirmware().status != MDBaseDevice.Firmware.Status.UP_TO_DATE;
            button.setVisibility(hasNewFW ? View.VISIBLE : View.GONE);
            break;
        case MAC:
            infoTitleString = mContext.getString(R.string.mac_address);
            infoDataString = info.getMACAddress();
            break;
        case DEVICE_TIMEZONE:
            infoTitleString = mContext.getString(R.string.timezone);
            infoDataString = mDevice.getTimezone();
            break;
        case MYDLINK_NUMBER:
            infoTitleString = mContext.getString(R.string.mydlink_number);
            infoDataString = ((MDBaseIpcam) mDevice).getMydlinkNumber();
            break;
        case IPCamFactoryReset:
        case FactoryReset:
            infoTitleString = mContext.getString(R.string.factory_reset);
            // Action rows hide the value text and leave infoDataString null, so the setText at the
            // end writes null into the hidden view.
            mInfoDataText.setVisibility(View.GONE);
            infoButtonString = mContext.getString(R.string.reset);
            button.setText(infoButtonString);
            button.setOnClickListener(mResetClickListener);
            break;
        case NODE_ID:
            infoTitleString = mContext.getString(R.string.node_id);
            infoDataString = String.valueOf(info.getNodeId());
            break;
        case SDCard:
            infoTitleString = mContext.getString(R.string.sd_card);
            infoButtonString = mContext.getString(R.string.format);
            button.setText(infoButtonString);
            // The format button starts disabled and infoDataString stays null, so the data text is
            // cleared until the async status query answers. The answer is applied on the main
            // thread to the views captured for this row.
            enableFormatSDCardButton(button, false);

            SdPlaybackManager manager = ((MDBaseIpcam) mDevice).getSdPlaybackManager();
            manager.getSdStatus().done(new Promise.DoneOnMainThread<SdCardInfo>(){
                @Override
                public void onDone(SdCardInfo result) {
                    LogUtil.i(TAG, "SdCardInfo "+ result.getStatus());
                    updateSDCardUI(result, button, mInfoDataText);
                }
            });
            break;
        case BateryLevel :
            infoTitleString = mContext.getString(R.string.battery);
            // The shown value is the cached action string followed by the percentage string, so a
            // cached "80" is shown as "80" plus that suffix.
            infoDataString = MDActionHelper.getCachedString(mDevice.getAction(action.name()));
            String percentage = mContext.getResources().getString(R.string.percentage);
            infoDataString = infoDataString + percentage;
            break;
        case ZWaveUnpair:
            infoTitleString = mContext.getString(R.string.reset);
            mInfoDataText.setVisibility(View.GONE);
            infoButtonString = mContext.getString(R.string.reset);
            button.setText(infoButtonString);
            button.setOnClickListener(mUnpairClickListener);
            break;
        case WIFIPassword :
            infoTitleString = mContext.getString(R.string.wifi_password);
            // Reads the cached value of the WIFIPassword action requested at construction.
            infoDataString =   MDActionHelper.getCachedString( info.getAction(action.name()));
            infoButtonString = mContext.getString(R.string.change);
            button.setText(infoButtonString);
            button.setOnClickListener(mChangeWifiPasswordListener);
            break;
        }
        
        mInfoTitleText.setText(infoTitleString);
        mInfoDataText.setText(infoDataString);
        return row;
    }

    /**
     * Picks the layout per row type: rows with a button get the button layout, SDCard gets its own
     * layout, and every other type gets the plain cell. getView relies on this both for inflation
     * and for checking recycled rows.
     */
    private int getListId( final InfoActionType item ) {
        int listId = R.layout.cell_device_info;
        switch( item ) {
        case FirmwareVersion:
        case IPCamFactoryReset:
        case ZWaveUnpair:
        case FactoryReset:
        case WIFIPassword:
        	listId = R.layout.cell_device_info_with_button;
            break;
        case SDCard:
            listId = R.layout.cell_device_info_sdcard;
            break;
        }
        return listId;
    }
    
    /**
     * Redraws every row from the UI thread. Because getView rebuilds the SDCard row, each refresh
     * also queries the card status again.
     */
    private void refresh() {
        ((BaseToolbarActivity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DeviceInfoAdapter.this.notifyDataSetChanged();
            }
        });
    }

    /**
     * A usable card shows its free space followed by "GB" and allows formatting; an unknown card
     * or one needing reinitialisation also allows it. A card being formatted, or an invalid,
     * over-capacity or protected card, keeps the button disabled. For example, a Formatting status
     * shows the formatting text with the button off, so no second format can start from this row.
     */
    private void updateSDCardUI(SdCardInfo sdcInfo, CustomButton button, TextView dataTxtView) {
        switch (sdcInfo.getStatus()) {
        case Ready:
        case Full:
        case Recording:
            dataTxtView.setText(sdcInfo.getFreeSpacesByGB() + "GB");
            enableFormatSDCardButton(button, true);
            break;
        case NeedReinitialize:
        case Unknown:
            dataTxtView.setText(R.string.unknown);
            enableFormatSDCardButton(button, true);
            break;
        case Formatting:
            dataTxtView.setText(R.string.formatting);
            enableFormatSDCardButton(button, false);
            break;
        case Invalid:
        case OverCapacity:
        case Protected:
            dataTxtView.setText(R.string.invalid);
            enableFormatSDCardButton(button, false);
            break;
        }
    }

    /**
     * Toggles the enabled state of the background image and attaches or removes the format
     * listener, so a disabled button does nothing when clicked.
     */
    private void enableFormatSDCardButton(CustomButton button, boolean isEnable) {
        ImageView buttonBG = (ImageView) button.findViewById(R.id.button_bg);
        buttonBG.setEnabled(isEnable);
        button.setOnClickListener(isEnable ? mFormatSDCardClickListener : null);
    }

}
