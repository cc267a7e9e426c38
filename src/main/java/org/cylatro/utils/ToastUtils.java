/*
 * Reuses one static Toast, so a new message replaces the shown text instead of queuing another
 * toast.
 */
package org.cylatro.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    private static Toast sToast;

    public static void showShortToast(Context context, String string) {
        if (sToast != null) {
            sToast.setText(string);
        } else {
            sToast = Toast.makeText(context, string, Toast.LENGTH_SHORT);
        }
        sToast.show();
    }
}
