package com.obnonor.lib.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Static helpers to show a Toast in one call.
 */
public class ToastUtil {

	/**
	 * @param context
	 * @param messageId
	 * @param isLong
	 *            Use Toast.LENGTH_LONG if is long
	 */
	public final static void show(Context context, int messageId, boolean isLong) {
		if (isLong) {
			Toast.makeText(context, messageId, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * @param context
	 * @param message
	 * @param isLong
	 *            Use Toast.LENGTH_LONG if is long
	 */
	public final static void show(Context context, String message, boolean isLong) {
		if (isLong) {
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Overloads without isLong always use Toast.LENGTH_LONG.
	 */
	public final static void show(Context context, int messageId) {
		show(context, messageId, true);
	}
	
	public final static void show(Context context, String message) {
		show(context, message, true);
	}

}
