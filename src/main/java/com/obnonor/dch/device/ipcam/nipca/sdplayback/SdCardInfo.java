/*
 * Holds a memory card's status and its free and total space in KB. It is built either from a
 * status alone or from a string map whose status, free and total entries are parsed, and free
 * space can also be read as a GB string.
 */
package com.obnonor.dch.device.ipcam.nipca.sdplayback;

import java.text.DecimalFormat;
import java.util.HashMap;

public class SdCardInfo {
    private final static String KEY_STATUS = "status";
    private final static String KEY_FREESPACE = "free";
    private final static String KEY_TOTALSPACE = "total";
    private final static int KB_TO_MB = 1024;
    private final static int MB_TO_GB = 1024;
    private final static DecimalFormat DF = new DecimalFormat("#.##");

    public static enum SdCardStatus {
        Unknown("unknown"),
        Ready("ready"),
        Protected("protected"),
        Full("full"),
        Invalid("invalid"),
        OverCapacity("over_capacity"),
        NeedReinitialize("need_reinitialize"),
        Formatting("formatting"),
        Recording("recording");

        private final String mValue;
        public String getValue(){
            return mValue;
        }
        SdCardStatus(String v){ mValue = v; }

        /**
         * Searches the constants by their value string; any text that matches none, including
         * null, yields Unknown.
         */
        final static SdCardStatus getStatus(String status){
            for(SdCardStatus e : SdCardStatus.values()){
                if(e.getValue().equals(status)) return e;
            }
            return SdCardStatus.Unknown;
        }
    };

    private SdCardStatus mStatus = SdCardStatus.Unknown;
    /**
     * Both space fields stay -1 when built from a status alone, and getFreeSpacesByGB passes that
     * -1 through as "-1".
     */
    private int mFreeSpace = -1;    // KB
    private int mTotalSpace = -1;   // KB

    public SdCardInfo(SdCardStatus status){
        mStatus = status;
    }

    /**
     * A missing status entry throws here; a missing or non-numeric free or total entry makes
     * Integer.valueOf throw NumberFormatException.
     */
    public SdCardInfo(HashMap<String, String> hm) throws Exception{
        if(!hm.containsKey(KEY_STATUS))
            throw new Exception("Can not get sd card status");

        mStatus = SdCardStatus.getStatus(hm.get(KEY_STATUS));
        mFreeSpace = Integer.valueOf(hm.get(KEY_FREESPACE));
        mTotalSpace = Integer.valueOf(hm.get(KEY_TOTALSPACE));
    }

    public SdCardStatus getStatus(){ return mStatus; }

    // return KB
    public int getFreeSpacesByKB(){ return mFreeSpace; }

    // return GB
    public String getFreeSpacesByGB(){
        if(getFreeSpacesByKB() == -1) return String.valueOf(getFreeSpacesByKB());
        // Divides by 1024 twice: 1572864 KB gives 1.5, printed "1.5", while 1000000 KB gives about
        // 0.9537, which DF rounds to "0.95".
        double ret = getFreeSpacesByKB() / (double) KB_TO_MB / MB_TO_GB;
        return DF.format(ret);
    }


    // return KB
    public int getTotalSpace(){ return mTotalSpace;}

}
