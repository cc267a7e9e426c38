/*
 * Shows the two firmware prompts for a device and turns the user's answers into upgradeFirmware
 * calls. Both methods cast the context to BaseActivity when a button is tapped, to build the
 * failure handler, so the context must be an activity of that type.
 */
package com.obnonor.dch.ui.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.device.MDBaseDevice;
import com.obnonor.dch.device.MDBaseDevice.Firmware.State;
import com.obnonor.dch.ui.activity.BaseActivity;
import com.obnonor.lib.utils.DialogUtil;

public class ConfirmDialogUtil {

	/**
	 * Show fw upgrade Dialog
	 */
	public static void showFwUpgradeDialog(final Context context, final MDBaseDevice device) {
		// Upgrading takes two taps: OK here calls DialogUtil.alert with the do-not-power-off
		// message, and only that dialog's OK starts the download; Not now has no listener.
		DialogUtil.show(context, R.string.new_fw_available_upgrade, R.string.ok, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DialogUtil.alert(context, R.string.do_not_power_off_device, R.string.ok,
						new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								device.upgradeFirmware(State.DOWNLOADING)
								.fail(((BaseActivity)context).new DefaultFail("device.upgradeFirmware", true));
							}
				});
			}
		}, R.string.not_now, null);
	}
	
	/**
	 * Show fw download fail dialog
	 */
	public static void showFwDownloadFailDialog(final Context context, final MDBaseDevice device) {
		DialogUtil.show(context, R.string.firmware_fail, R.string.ok, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				device.upgradeFirmware(State.DOWNLOADING)
				.fail(((BaseActivity)context).new DefaultFail("device.upgradeFirmware", true));
			}
		}, R.string.not_now, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				device.upgradeFirmware(State.IDLE)
				.fail(((BaseActivity)context).new DefaultFail("device.upgradeFirmware", true));
			}
		});
	}

}
