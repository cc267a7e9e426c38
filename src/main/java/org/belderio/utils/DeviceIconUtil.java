/*
 * Picks the image a device shows from its decor settings: a URL source loads a remote photo
 * through the image cache, while any other source maps the stored value to a DeviceIcon, falling
 * back to the default icon for the device type. The same rule drives both the detail theme
 * fragment (initialTheme, setThemeIconAndBGView) and plain ImageViews (the setIconView overloads).
 * updateIconToCloud saves a new icon and background, and if that fails it redraws the fragment
 * from the device's decor through initialTheme. A device that is online with firmware IDLE counts
 * as active, which selects online artwork and hides the mask.
 */
package org.belderio.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.obnonor.dch.device.MDBaseDevice;
import com.obnonor.dch.device.MDBaseDevice.Decor.ImageSource;
import com.obnonor.dch.device.MDBaseDevice.Firmware.State;
import com.obnonor.dch.ui.config.BGImageConfig;
import com.obnonor.dch.ui.config.BGImageConfig.BGColor;
import com.obnonor.dch.ui.config.DeviceImageConfig;
import com.obnonor.dch.ui.config.DeviceImageConfig.DeviceIcon;
import com.obnonor.dch.ui.fragment.DetailThemeFragment;
import com.obnonor.lib.cache.SixCacheCallback;
import com.obnonor.lib.cache.image.SixImageCache;
import com.obnonor.lib.utils.LogUtil;

import org.lanlato.utils.Promise;

public class DeviceIconUtil {

    private static final String TAG = "DeviceIconUtil";

    /**
     * For a URL source, the background comes from the decor's color string, falling back to the
     * default icon's background when that string matches no BGColor; for other sources, the stored
     * color is ignored and the background always follows the icon.
     */
    public static void initialTheme(final Context context, final MDBaseDevice device, final DetailThemeFragment fragment) {

        ImageSource imgSource = device.getDecor().imgSource;
        String imgValueString = device.getDecor().imgValue;
        String colorString = device.getDecor().color;

        switch (imgSource) {
            case URL:
                fragment.setPhotoFromUrl(imgValueString);
                BGColor bgColor = BGImageConfig.BGColor.fromColorString(colorString);
                if (bgColor == null) {
                    DeviceIcon icon = DeviceImageConfig.getDefaultIcon(device.getType());
                    bgColor = DeviceImageConfig.getBGColor(icon);
                }
                fragment.setBGColor(bgColor);
                break;

            default:
                // When fromId finds no icon for the stored value, the device type's default icon
                // is used instead.
                DeviceIcon deviceIcon = DeviceIcon.fromId(imgValueString);
                if (deviceIcon == null) {
                    deviceIcon = DeviceImageConfig.getDefaultIcon(device.getType());
                }

                BGColor backgroundColor = DeviceImageConfig.getBGColor(deviceIcon);
                setThemeIconAndBGView(context, fragment, deviceIcon, backgroundColor);
                break;
        }
    }

    /**
     * The icon always uses the online detail artwork, tinted with the icon's color resource
     * resolved to a color int.
     */
    public static void setThemeIconAndBGView(final Context context, final DetailThemeFragment fragment,
                                             DeviceIcon icon, BGColor bgColor) {
        int iconResId = DeviceImageConfig.getOnlineDetailIconResId(icon);
        int deviceIconColor = context.getResources().getColor(DeviceImageConfig.getIconColor(icon));
        fragment.setIcon(iconResId, deviceIconColor);
        fragment.setBGColor(bgColor);
    }

    /**
     * The icon id and color string are sent as strings; the log lines below are written whether or
     * not the save later fails.
     */
    public static void updateIconToCloud(final Context context, final MDBaseDevice device, DeviceIcon icon, BGColor bgColor,
                                         final DetailThemeFragment fragment) {
        final String mIconIdString = String.valueOf(icon.getId());
        final String mBGString = bgColor.getColorString();

        device.getDecor().setIcon(mIconIdString, mBGString).fail(new Promise.FailOnMainThread() {
            @Override
            public void onFail(Exception ex) {
                // Redraws the fragment from the device's decor after a failed save.
                initialTheme(context, device, fragment);
            }
        });

        LogUtil.d(TAG, "saved icon id: " + mIconIdString);
        LogUtil.d(TAG, "saved BG: " + mBGString);
    }

    /**
     * The shorter overloads pass no mask view and use list (non-detail) artwork.
     */
    public static void setIconView(final Context context, final MDBaseDevice baseDevice, final ImageView imgView) {
        setIconView(context, baseDevice, imgView, null, false);
    }

    public static void setIconView(final Context context, final MDBaseDevice baseDevice, final ImageView imgView, boolean isDetail) {
        setIconView(context, baseDevice, imgView, null, isDetail);
    }

    public static void setIconView(final Context context, final MDBaseDevice baseDevice, final ImageView imgView, View maskView) {
        setIconView(context, baseDevice, imgView, maskView, false);
    }

    public static void setIconView(final Context context, final MDBaseDevice baseDevice, final ImageView imgView, View maskView, boolean isDetail) {
        // A null device logs an error and leaves the view unchanged.
        if (baseDevice == null) {
            LogUtil.e(TAG, "base device is null");
            return;
        }

        ImageSource imgSource = baseDevice.getDecor().imgSource;
        String imgValue = baseDevice.getDecor().imgValue;

        switch (imgSource) {
            case URL:
                loadPhotoFromUrl(context, imgView, imgValue, ScaleType.CENTER_CROP);

                // The mask is managed only outside detail mode: it is shown over the photo unless
                // the device is online with firmware IDLE.
                if (!isDetail && maskView != null) {
                    if (baseDevice.isOnline() && baseDevice.getFirmware().state == State.IDLE) {
                        maskView.setVisibility(View.GONE);
                    } else {
                        maskView.setVisibility(View.VISIBLE);
                    }
                }
                break;

            default:
                DeviceIcon deviceIcon = DeviceIcon.fromId(imgValue);
                if (deviceIcon == null) {
                    deviceIcon = DeviceImageConfig.getDefaultIcon(baseDevice.getType());
                }
                int coverImgId;
                // Each icon has four artworks: cover or detail size, each in an online and an
                // offline form. Online means isOnline and firmware IDLE, so a device in any other
                // firmware state gets offline art.
                if (!isDetail) {
                    if (baseDevice.isOnline() && baseDevice.getFirmware().state == State.IDLE) {
                        coverImgId = DeviceImageConfig.getOnlineCoverIconResId(deviceIcon);
                    } else {
                        coverImgId = DeviceImageConfig.getOfflineCoverIconResId(deviceIcon);
                    }
                } else {
                    if (baseDevice.isOnline() && baseDevice.getFirmware().state == State.IDLE) {
                        coverImgId = DeviceImageConfig.getOnlineDetailIconResId(deviceIcon);
                    } else {
                        coverImgId = DeviceImageConfig.getOfflineDetailIconResId(deviceIcon);
                    }
                }
                imgView.setImageResource(coverImgId);
                // For built-in icons the mask is always hidden, since the offline state is shown
                // by the chosen artwork itself.
                if (maskView != null) {
                    maskView.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Load picture from URL
     *
     * @param iconImageView   - ImageView of device icon
     * @param url             - URL of the image
     * @param scaleType       - ImageView scale type
     */
    public static void loadPhotoFromUrl(final Context context, final ImageView iconImageView, String url, final ScaleType scaleType) {
        // A null URL leaves the view untouched.
        if (url != null) {
            // Tagging the view with its URL lets the callback drop results for a URL the view no
            // longer shows, for example after another load has re-tagged it.
            iconImageView.setTag(url);
            SixImageCache.getInstance(context).fetch(url, new SixCacheCallback<String, Drawable>() {
                @Override
                public void onProgress(String key, long current, long old) {

                }

                @Override
                public void onFail(String key, String error) {
                    // Nothing to do
                }

                @Override
                public void onCache(String key, final Drawable item) {
                    if (key.equals(iconImageView.getTag().toString())) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // Posting to the main looper keeps view changes on the UI thread,
                                // whatever thread delivers the callback.
                                iconImageView.setScaleType(scaleType);
                                iconImageView.setImageDrawable(item);
                            }
                        });
                    }
                }
            }, true);
        }
    }
}
