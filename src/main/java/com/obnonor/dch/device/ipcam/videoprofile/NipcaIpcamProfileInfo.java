/*
 * Profile for NIPCA cameras: it chooses the video endpoint by codec, then loads the global and
 * local resolution options, reading the local list from "resolutionlist" plus the profile number.
 */
package com.obnonor.dch.device.ipcam.videoprofile;

import java.util.HashMap;

public class NipcaIpcamProfileInfo extends IpcamProfileInfo {
    private static final String TAG = NipcaIpcamProfileInfo.class.getSimpleName();
    private static final String NIPCA_H264_API = "video/video.cgi";
    private static final String NIPCA_MJPEG_API = "video/mjpg.cgi";

    private static final String KEY_RESOLUTIONOPTIONS = "resolutionlist";

    public NipcaIpcamProfileInfo(HashMap<String, String> config, int profileID) {
        super(config, profileID);

        switch (mType) {
        case H264:
            // Only H264 selects a stream by profile, so profile 2 gives
            // "video/video.cgi?profileid=2"; MJPEG and Unknown share one path.
            mVideoApi = NIPCA_H264_API + "?profileid=" + mProfileID;
            break;
        case MJPEG:
            mVideoApi = NIPCA_MJPEG_API;
            break;
        default:
            mVideoApi = NIPCA_MJPEG_API;
            break;
        }

        // Loaded after the superclass has set mType and mProfileID, which both loaders read.
        setGlobalResolutionOptions(config);
        setLocalResolutionOptions(config);
    }

    @Override
    protected String _loadLocalResolutionOptionsKey() {
        return KEY_RESOLUTIONOPTIONS + mProfileID;
    }
}
