/*
 * Profile for legacy cameras: it reuses the NIPCA setup but replaces the video endpoint with fixed
 * paths that carry no profile ID, and it reads local options from the unsuffixed "resolutions"
 * key.
 */
package com.obnonor.dch.device.ipcam.videoprofile;

import java.util.HashMap;

public class LegacyIpcamProfileInfo extends NipcaIpcamProfileInfo {

    private static final String LEGACY_H264_API = "h264.cgi";
    private static final String LEGACY_MJPEG_API = "video/mjpg.cgi";

    private static final String KEY_RESOLUTIONOPTIONS = "resolutions";

    public LegacyIpcamProfileInfo(HashMap<String, String> config, int profileID) {
        super(config, profileID);

        // Runs after the superclass constructor has set an endpoint, so this overwrites it;
        // Unknown falls back to the MJPEG path.
        switch (mType) {
        case H264:
            mVideoApi = LEGACY_H264_API;
            break;
        case MJPEG:
            mVideoApi = LEGACY_MJPEG_API;
            break;
        default:
            mVideoApi = LEGACY_MJPEG_API;
            break;
        }
    }

    @Override
    protected String _loadLocalResolutionOptionsKey() {
        return KEY_RESOLUTIONOPTIONS;
    }

}
