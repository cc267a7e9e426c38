/*
 * Copies a string to the system clipboard, choosing the clipboard API by platform level.
 */
package com.obnonor.utils;

import android.content.ClipData;
import android.content.Context;

public class ClipBoardUtil {
	@SuppressWarnings("deprecation")
	public static void copyTextToClipBoard( Context context, String text )
	{
        // Below API level 11 only the text-only android.text clipboard exists; from 11 on, the
        // text is wrapped in a plain-text ClipData with a fixed label.
        if (android.os.Build.VERSION.SDK_INT < 11) {
        	android.text.ClipboardManager mClipboardManager = (android.text.ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        	mClipboardManager.setText(text);
        	
        } else {
        	android.content.ClipboardManager mClipboardManager = (android.content.ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        	ClipData clip = ClipData.newPlainText("text label", text);
        	mClipboardManager.setPrimaryClip(clip);
        }
	}
}
