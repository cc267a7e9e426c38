/*
 * Base for one camera video profile built from a key/value config map. The constructor reads the
 * profile's codec and current resolution from keys suffixed with the profile number. The
 * subclasses pick the video endpoint and call the two resolution-option loaders. Global options
 * collect the current resolution of every profile sharing this codec, and local options come from
 * a comma-separated list under a key the subclass chooses. Two static methods convert between
 * codes such as "640x480" and MDVideoResolution values.
 */
package com.obnonor.dch.device.ipcam.videoprofile;

import com.obnonor.dch.device.ipcam.MDBaseIpcam.MDVideoResolution;
import com.obnonor.lib.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class IpcamProfileInfo {
    private static final String TAG = IpcamProfileInfo.class.getSimpleName();
    /**
     * Keys get the profile number appended, so profile 2's codec is read from "vprofile2" and its
     * resolution from "vprofileres2"; the profile count key has no suffix.
     */
    protected static final String KEY_PROFILENUM = "vprofilenum";
    protected static final String KEY_TYPE = "vprofile";
    protected static final String KEY_CURRENTRESOLUTION = "vprofileres";

    public static enum CodecType {
        Unknown, H264, MJPEG
    }

    protected CodecType mType;
    protected List<MDVideoResolution> mResolutionOptions;
    protected List<MDVideoResolution> mGlobalResolutionOptions;
    protected List<MDVideoResolution> mLocalResolutionOptions;

    protected String mProfileID;
    protected String mVideoApi;
    protected MDVideoResolution mCurrentResolution;

    public IpcamProfileInfo(HashMap<String, String> config, int profileID) {
        mProfileID = String.valueOf(profileID);
        String typename = config.get(KEY_TYPE + mProfileID);
        // The codec key must be present, since a missing value throws NullPointerException on
        // equals; "H264" and "H.264" both map to H264, and any other name maps to Unknown.
        if (typename.equals("H264") || typename.equals("H.264")) {
            mType = CodecType.H264;
        } else if (typename.equals("MJPEG")) {
            mType = CodecType.MJPEG;
        } else {
            mType = CodecType.Unknown;
        }
        // An unrecognized code gives UNKNOWN plus an error log rather than an exception.
        mCurrentResolution = getVideoResolutionByCode(config.get(KEY_CURRENTRESOLUTION + mProfileID));
    }

    public CodecType getType() {
        return mType;
    }

    public int getProfileID() {
        // Parsed back from the string form kept for building config keys and endpoint queries.
        return Integer.valueOf(mProfileID);
    }

    public String getVideoApi() {
        return mVideoApi;
    }

    public MDVideoResolution getCurrentResolution() {
        return mCurrentResolution;
    }

    public List<MDVideoResolution> getAllProfileResolutionOptions() {
        return mGlobalResolutionOptions;
    }

    public List<MDVideoResolution> getLocalProfileResolutionOptions() {
        return mLocalResolutionOptions;
    }

    protected void setGlobalResolutionOptions(HashMap<String, String> config) {
        mGlobalResolutionOptions = new ArrayList<MDVideoResolution>();
        // Profiles are numbered 1 through vprofilenum inclusive. For example, with vprofilenum = 3
        // and an H264 profile, the current resolutions of those of profiles 1–3 that are H264 are
        // collected in profile order, with duplicates kept.
        int profileNum = Integer.valueOf(config.get(KEY_PROFILENUM));
        for (int id_index = 1; id_index <= profileNum; id_index++) {
            String typename = config.get(KEY_TYPE + id_index);
            CodecType type = CodecType.Unknown;
            if (typename.equals("H264") || typename.equals("H.264")) {
                type = CodecType.H264;
            } else if (typename.equals("MJPEG")) {
                type = CodecType.MJPEG;
            } else {
                // Unrecognized codecs are grouped with MJPEG here
                type = CodecType.MJPEG;
            }
            // Unrecognized names count as MJPEG in this loop while the constructor marks them
            // Unknown, so a profile whose own type is Unknown matches none and gets an empty list.
            if (type == mType) {
                // UNKNOWN entries are kept here, unlike in the local list.
                mGlobalResolutionOptions.add(getVideoResolutionByCode(config.get(KEY_CURRENTRESOLUTION + id_index)));
            }
        }
    }

    protected void setLocalResolutionOptions(HashMap<String, String> config) {
        mLocalResolutionOptions = new ArrayList<MDVideoResolution>();
        // The value is split on commas; for example, "640x480,1280x720,foo" yields _480p and
        // _720p, and foo is logged and skipped.
        String[] resolutionOptionsArray = config.get(_loadLocalResolutionOptionsKey()).split(",");
        for (String resolutionOptionCode : resolutionOptionsArray) {
            // Resolves to the static method declared in this class, reached through the subclass
            // name.
            MDVideoResolution resolutionOption = NipcaIpcamProfileInfo.getVideoResolutionByCode(resolutionOptionCode);
            if (resolutionOption != MDVideoResolution.UNKNOWN) {
                mLocalResolutionOptions.add(resolutionOption);
            }
        }
    }

    /**
     * Called from subclass constructors, so an override must not rely on fields that the
     * overriding class itself initializes.
     */
    protected abstract String _loadLocalResolutionOptionsKey();

    public static MDVideoResolution getVideoResolutionByCode(final String videoResolutionCode) {
        MDVideoResolution resolution = MDVideoResolution.UNKNOWN;
        // Exact, case-sensitive match on width x height; a null code throws NullPointerException.
        if (videoResolutionCode.equals("320x180")) {
            resolution = MDVideoResolution._180p;
        } else if (videoResolutionCode.equals("320x240")) {
            resolution = MDVideoResolution._240p;
        } else if (videoResolutionCode.equals("640x360")) {
            resolution = MDVideoResolution._360p;
        } else if (videoResolutionCode.equals("640x480")) {
            resolution = MDVideoResolution._480p;
        } else if (videoResolutionCode.equals("1280x720")) {
            resolution = MDVideoResolution._720p;
        } else if (videoResolutionCode.equals("1920x1080")) {
            resolution = MDVideoResolution._1080p;
        } else {
            LogUtil.e(TAG, "Unknown resolution: " + videoResolutionCode);
        }
        return resolution;
    }

    public static String getCodeByVideoResolution(MDVideoResolution resolution) {
        // Inverse of getVideoResolutionByCode; UNKNOWN or any other unlisted value returns null
        // after logging.
        String resolutionCode = null;
        switch (resolution) {
        case _180p:
            resolutionCode = "320x180";
            break;
        case _240p:
            resolutionCode = "320x240";
            break;
        case _360p:
            resolutionCode = "640x360";
            break;
        case _480p:
            resolutionCode = "640x480";
            break;
        case _720p:
            resolutionCode = "1280x720";
            break;
        case _1080p:
            resolutionCode = "1920x1080";
            break;
        default:
            LogUtil.e(TAG, "Unsupported resolution: " + resolution.name());
            break;
        }
        return resolutionCode;
    }
}
