/*
 * Drives playback browsing of a camera's memory card. A subclass supplies the device calls for
 * status, formatting, list queries, deletion, and media and photo fetch. This class keeps three
 * independently paged recording lists: by recency, by one day, and by trigger. Each list has its
 * own next page index, end flag, loading flag and base time; the base time is fixed on the first
 * fetch, so later pages query the same window. Call setAuth before setContext, because setContext
 * passes the stored cookie map to the new cache. Formatting and deletion null all three lists, and
 * replies still in flight detect the swap and leave the new state alone.
 */
package com.obnonor.dch.device.ipcam.nipca.sdplayback;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obnonor.dch.device.MDModule;
import com.obnonor.dch.device.ipcam.auth.MDApiAuth;
import com.obnonor.dch.device.ipcam.nipca.sdplayback.cache.MDNipcaAuthSimpleExternalCache;
import com.obnonor.dch.tunnel.MDTunnel;
import com.obnonor.lib.cache.SixCacheCallback;
import com.obnonor.lib.cache.image.SixImageCache;
import com.obnonor.lib.utils.LogUtil;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.lanlato.utils.Deferred;
import org.lanlato.utils.Promise;

public abstract class SdPlaybackManager {
    private static final String TAG = SdPlaybackManager.class.getSimpleName();
    /**
     * getLocalVideoPathByNode looks for every node under this one name in the cache directory,
     * relying on storedVideoName to tell which node the file belongs to.
     */
    protected final static String CachedVideoName = "DCS8200Playback.mp4";
    private final static String sdCardStatus = "config/sdcard.cgi";
    private final static int DefaultFilterPageSize = 20;
    private final static int DefaultCalPageSize = 0;

    private final static String KEYPAGESIZE = "pagesize";
    private final static String KEYPAGEINDEX = "page";
    private final static String KEYSTARTTIME = "starttime";
    private final static String KEYENDTIME = "endtime";
    private final static String KEYTRIGGERID = "trigger_id";
    private final static String KEYTRIGGERTYPE = "trigger_type";
    private final static String KEYTRIGGERMAC = "trigger_source";

    public interface OnFormattingListener{
        void onComplete(SdCardInfo sdCardInfo);
        void onProgress(SdCardInfo sdCardInfo);
        void onError(Exception e);
    }

    protected MDTunnel mTunnel;
    protected MDApiAuth mApiAuth;
    protected HashMap<String, String> mCookieHeader;

    private Context mContext = null;
    protected SixImageCache mImageCache = null;
    private MDNipcaAuthSimpleExternalCache mSimpleCache = null;

    /**
     * Time-order paging state. The list is null until first use, and the index is the 1-based page
     * to request next. The no-more flag is set by an empty page, and the base time is the end of
     * the query window, fixed until a refresh.
     */
    private ArrayList<PlaybackNode> mPlaybackNodeByTimeOrder = null;
    private boolean noMoreNodeByTimeOrder = false;
    private boolean isLoadingByTimeOrder = false;
    private int mPlaybackNodeByTimeOrderIndex = 1;
    private Date mTimeOrderBaseTime;

    /**
     * Same paging scheme, for one day's recordings; here the base time is the window end within
     * that day.
     */
    private ArrayList<PlaybackNode> mPlaybackNodeByDate = null;
    private boolean noMoreNodeByDate = false;
    private boolean isLoadingByDate = false;
    private int mPlaybackNodeByDateIndex = 1;
    private Date mDateBaseTime;

    /**
     * Same paging scheme, for recordings from one trigger module.
     */
    private ArrayList<PlaybackNode> mPlaybackNodeByTrigger = null;
    private boolean noMoreNodeByTrigger = false;
    private boolean isLoadingByTrigger = false;
    private int mPlaybackNodeByTriggerIndex = 1;
    private Date mTriggerBaseTime;

    private ArrayList<Date> mDateByPlayback = new ArrayList<Date>();
    /**
     * Fixed at the first listDateWithPlayback(boolean) call and moved only by a refresh.
     */
    private Date mDateByPlaybackBaseTime;
    /**
     * Path-and-name of the node whose video is taken to be in the shared cache file; empty means
     * none.
     */
    private String storedVideoName = "";

    public SdPlaybackManager(MDTunnel tunnel){
        mTunnel = tunnel;
    }

    /**
     * Call before setContext, since the cookie map stored here is what setContext passes to the
     * external cache.
     */
    public void setAuth(final MDApiAuth auth, final HashMap<String, String> cookieHeader){
        mApiAuth = auth;
        mCookieHeader = cookieHeader;
    }

    public void setContext(Context ctx){
        mContext = ctx;
        // A new cache is built on every call, using the cookie map held at this moment, and the
        // image cache is built on top of it.
        mSimpleCache = new MDNipcaAuthSimpleExternalCache(ctx, mCookieHeader);
        mImageCache = new SixImageCache(mSimpleCache);
    }

    public Promise<SdCardInfo> getSdStatus(){
        return _getSdStatus();
    }

    /**
     * Checks the status first and resolves false without formatting when the card is already
     * Formatting or Invalid. Otherwise it clears the cached lists, starts _formattingSdcard and
     * resolves true straight away, leaving progress and completion to the listener. Any failure
     * reaches both listener.onError and the rejection.
     */
    public Promise<Boolean> formattingSdcard(@NonNull final OnFormattingListener listener){
        final Deferred<Boolean> deferred = new Deferred<Boolean>();
        this._getSdStatus().done(new Promise.Done<SdCardInfo>() {
            @Override
            public void onDone(SdCardInfo sdCardInfo) {
                SdCardInfo.SdCardStatus status = sdCardInfo.getStatus();
                if(status==SdCardInfo.SdCardStatus.Formatting || status==SdCardInfo.SdCardStatus.Invalid)
                    deferred.resolve(false);
                else{
                    try {
                        cleanPlaybackCache();
                        _formattingSdcard(listener);
                        deferred.resolve(true);
                    } catch (Exception e) {
                        listener.onError(e);
                        deferred.reject(e);
                    }
                }
            }
        }).fail(new Promise.Fail() {
            @Override
            public void onFail(Exception e) {
                listener.onError(e);
                deferred.reject(e);
            }
        });
        return deferred.promise();
    }

    /**
     * With no list yet, or with refresh set, a new list is started and page 1 is fetched. With
     * extend set, and neither the end reached nor a load running, the next page is fetched and
     * appended. Otherwise the current list resolves at once. For example, a first call loads page
     * 1 and sets the index to 2, and an extend call then loads page 2. If page 3 comes back empty,
     * the end flag is set and the index stays 3.
     */
    public Promise<ArrayList<PlaybackNode>> listPlaybackByTimeOrder(boolean refresh, boolean extend){
        final Deferred<ArrayList<PlaybackNode>>  deferred = new Deferred<ArrayList<PlaybackNode>>() ;
        if(mPlaybackNodeByTimeOrder==null || refresh){
            mPlaybackNodeByTimeOrder = new ArrayList<PlaybackNode>();
            noMoreNodeByTimeOrder = false;
            mPlaybackNodeByTimeOrderIndex = 1;
            mTimeOrderBaseTime = null;
        }else{
            if (!extend || noMoreNodeByTimeOrder || isLoadingByTimeOrder) {
                deferred.resolve(mPlaybackNodeByTimeOrder);
                return deferred.promise();
            }
        }

        if (mTimeOrderBaseTime == null) {
            mTimeOrderBaseTime = new Date();
        }
        // The list object at request time. If a refresh or cleanPlaybackCache replaces the field
        // before the reply arrives, the reply resolves with this old list and leaves the new list,
        // index and flags untouched.
        final ArrayList<PlaybackNode> timeOrderList = mPlaybackNodeByTimeOrder;
        synchronized (mPlaybackNodeByTimeOrder) {
            isLoadingByTimeOrder = true;
            _listPlayback(null, mTimeOrderBaseTime, null,
                    DefaultFilterPageSize, mPlaybackNodeByTimeOrderIndex
                )
                    .done(new Promise.Done<ArrayList<PlaybackNode>>() {
                            @Override
                            public void onDone(ArrayList<PlaybackNode> nodes) {
                                if (timeOrderList != mPlaybackNodeByTimeOrder) {
                                    deferred.resolve(timeOrderList);
                                    return;
                                }
                                // An empty page ends paging without advancing the index, so later
                                // extend calls return the list without querying.
                                if(nodes.isEmpty()) noMoreNodeByTimeOrder = true;
                                else{
                                    mPlaybackNodeByTimeOrder.addAll(nodes);
                                    mPlaybackNodeByTimeOrderIndex++;
                                }
                                isLoadingByTimeOrder = false;
                                deferred.resolve(mPlaybackNodeByTimeOrder);
                            }
                    }).fail(new Promise.Fail() {
                            @Override
                            public void onFail(Exception e) {
                                // Only the current list's loading flag is cleared, so a stale
                                // failure cannot clear a flag set by a newer load.
                                if (timeOrderList == mPlaybackNodeByTimeOrder) isLoadingByTimeOrder = false;
                                deferred.reject(e);
                            }
                    });
        }
        return deferred.promise();
    }

    public boolean isNoMoreNodeByTimeOrder(){
        return noMoreNodeByTimeOrder;
    }

    /**
     * Pages through one day's recordings with the same refresh and extend rules as
     * listPlaybackByTimeOrder.
     */
    public Promise<ArrayList<PlaybackNode>> listPlaybackByDate(boolean refresh, boolean extend, Date baseDate){
        final Deferred<ArrayList<PlaybackNode>>  deferred = new Deferred<ArrayList<PlaybackNode>>() ;
        if(mPlaybackNodeByDate==null || refresh){
            mPlaybackNodeByDate = new ArrayList<PlaybackNode>();
            LogUtil.e("FFFF", "Original SIZE(Refresh or is null):"+mPlaybackNodeByDate.size());
            noMoreNodeByDate = false;
            mPlaybackNodeByDateIndex = 1;
            mDateBaseTime = null;
        }else{
            if(!extend || noMoreNodeByDate || isLoadingByDate){
                LogUtil.e("FFFF", "Original SIZE:"+mPlaybackNodeByDate.size());
                deferred.resolve(mPlaybackNodeByDate);
                return deferred.promise();
            }
        }

        // The window end is whichever is earlier: now, or 23:59:59 of baseDate's day. For a past
        // day that is the day's last second; for today or a later day it is the current time. It
        // is taken only when the base time is null, so baseDate takes effect only when the list is
        // new or reset.
        Date d = new Date();
        Date baseDateEnd = endOfDate(baseDate);
        if (baseDateEnd.before(d)){
            d = baseDateEnd;
        }
        if (mDateBaseTime == null) {
            mDateBaseTime = d;
        }

        final ArrayList<PlaybackNode> dateList = mPlaybackNodeByDate;
        synchronized (mPlaybackNodeByDate) {
            isLoadingByDate = true;
            // Queries from midnight of the window end's day up to the window end itself.
            _listPlayback(startOfDate(mDateBaseTime), mDateBaseTime, null,
                    DefaultFilterPageSize, mPlaybackNodeByDateIndex)
                    .done(new Promise.Done<ArrayList<PlaybackNode>>() {
                        @Override
                        public void onDone(ArrayList<PlaybackNode> nodes) {
                            if (dateList != mPlaybackNodeByDate) {
                                deferred.resolve(dateList);
                                return;
                            }
                            if (nodes.isEmpty()) noMoreNodeByDate = true;
                            else {
                                mPlaybackNodeByDate.addAll(nodes);
                                mPlaybackNodeByDateIndex++;
                            }
                            LogUtil.e("FFFF", "Call from cgi SIZE:"+mPlaybackNodeByDate.size());
                            isLoadingByDate = false;
                            deferred.resolve(mPlaybackNodeByDate);
                        }
                    }).fail(new Promise.Fail() {
                        @Override
                        public void onFail(Exception e) {
                            if (dateList == mPlaybackNodeByDate) isLoadingByDate = false;
                            deferred.reject(e);
                        }
                    });
        }
        return deferred.promise();
    }

    public boolean isNoMoreNodeByDate(){
        return noMoreNodeByDate;
    }

    /**
     * Pages through one trigger module's recordings up to the time of the first load, with the
     * same refresh and extend rules as listPlaybackByTimeOrder.
     */
    public Promise<ArrayList<PlaybackNode>> listPlaybackByTrigger(boolean refresh, boolean extend, MDModule trigger){
        final Deferred<ArrayList<PlaybackNode>>  deferred = new Deferred<ArrayList<PlaybackNode>>() ;
        if(mPlaybackNodeByTrigger==null || refresh){
            mPlaybackNodeByTrigger = new ArrayList<PlaybackNode>();
            noMoreNodeByTrigger = false;
            mPlaybackNodeByTriggerIndex = 1;
            mTriggerBaseTime = null;
        }else{
            if(!extend || noMoreNodeByTrigger || isLoadingByTrigger){
                deferred.resolve(mPlaybackNodeByTrigger);
                return deferred.promise();
            }
        }

        if (mTriggerBaseTime == null) {
            mTriggerBaseTime = new Date();
        }
        final ArrayList<PlaybackNode> triggerList = mPlaybackNodeByTrigger;
        synchronized (mPlaybackNodeByTrigger) {
            isLoadingByTrigger = true;
            _listPlayback(null, mTriggerBaseTime, trigger,
                    DefaultFilterPageSize, mPlaybackNodeByTriggerIndex)
                    .done(new Promise.Done<ArrayList<PlaybackNode>>() {
                        @Override
                        public void onDone(ArrayList<PlaybackNode> nodes) {
                            if (triggerList != mPlaybackNodeByTrigger) {
                                deferred.resolve(triggerList);
                                return;
                            }
                            if (nodes.isEmpty()) noMoreNodeByTrigger = true;
                            else {
                                mPlaybackNodeByTrigger.addAll(nodes);
                                mPlaybackNodeByTriggerIndex++;
                            }
                            isLoadingByTrigger = false;
                            deferred.resolve(mPlaybackNodeByTrigger);
                        }
                    }).fail(new Promise.Fail() {
                        @Override
                        public void onFail(Exception e) {
                            if (triggerList == mPlaybackNodeByTrigger) isLoadingByTrigger = false;
                            deferred.reject(e);
                        }
                    });
        }
        return deferred.promise();
    }

    public boolean isNoMoreNodeByTrigger(){
        return noMoreNodeByTrigger;
    }

    //----------------------------------------------------------------------------------------------
    private Promise<ArrayList<PlaybackNode>> _listPlayback(
            Date startTime, Date endTime, MDModule triggerBy, int pageSize, int pageIndex){
        // step1. convert start, end time to string
        String startDateValue = "0";
        String endDateValue = "";

        // Times become the 14-digit yyyyMMddHHmmss form in the default time zone. A null start
        // stays "0" and a null end becomes the current time.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        if(startTime!=null)
            startDateValue = sdf.format(startTime);
        if(endTime!=null)
            endDateValue = sdf.format(endTime);
        else
            endDateValue = sdf.format(new Date());

        // step2. create query map and call api
        HashMap<String, String> query = new HashMap<String, String>();
        query.put(KEYPAGESIZE, String.valueOf(pageSize));
        query.put(KEYPAGEINDEX, String.valueOf(pageIndex));
        query.put(KEYSTARTTIME, startDateValue);
        query.put(KEYENDTIME, endDateValue);
        // Trigger filtering adds the module id and its device's MAC, which is sent as empty text
        // when null.
        if(triggerBy!=null){
            query.put(KEYTRIGGERID, String.valueOf(triggerBy.getId()));
            query.put(KEYTRIGGERMAC, triggerBy.getDevice().getMACAddress()!=null ? triggerBy.getDevice().getMACAddress() : "");
        }
        return cgiSdCardListFilter(query);
    }

    /**
     * Repeated calls reuse one base time, so they cover the same range. A refresh clears the
     * stored dates and moves the base time to now. The start is left null, so the query reaches
     * back to "0".
     */
    public Promise<ArrayList<Date>> listDateWithPlayback(boolean refresh){
        if(refresh){
            mDateByPlayback.clear();
            mDateByPlaybackBaseTime = null;
        }

        if(mDateByPlaybackBaseTime==null)
            mDateByPlaybackBaseTime = new Date();

        return listDateWithPlayback(null, mDateByPlaybackBaseTime);
    }

    public Promise<ArrayList<Date>> listDateWithPlayback(
            @Nullable Date startDay, @Nullable Date endDay){
        // step1. convert start, end date to string
        String startDateValue = "0";
        String endDateValue = "";

        // Days use the yyyyMMdd form; a null start is sent as "0" and a null end as today.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        if(startDay!=null)
            startDateValue = sdf.format(startDay);
        // The end sent is the day after endDay, while a null end sends today. Calendar handles
        // rollover, so the last day of a month is sent as the first of the next.
        if(endDay!=null){
            Calendar c =  Calendar.getInstance();
            c.setTime(endDay); 
            c.add(Calendar.DATE, 1);
            endDateValue = sdf.format(c.getTime());
        }
        else
            endDateValue = sdf.format(new Date());

        // step2. create query map and call api
        HashMap<String, String> query = new HashMap<String, String>();
        query.put(KEYSTARTTIME, startDateValue);
        query.put(KEYENDTIME, endDateValue);
        // The page size sent is DefaultCalPageSize, 0, and no page index is added.
        query.put(KEYPAGESIZE, String.valueOf(DefaultCalPageSize));
        return cgiSdCardListCal(query);
    }

    public HashMap<String, String> getCookie(){
        return mCookieHeader;
    }

    protected abstract Promise<File> _getMediaPathByPlaybackNode(Context ctx, PlaybackNode node);
    /**
     * All nodes share one cache file name. The stored file is returned directly only when it
     * exists and the last requested path and name match; otherwise the subclass fetches it.
     */
    public Promise<File> getLocalVideoPathByNode(PlaybackNode node){
        String name = node.getNameWithPath();
        final Deferred<File> deferred = new Deferred<File>();
        // Fails at once until setContext has run, since the cache directory comes from the
        // context.
        if(mContext==null){
            deferred.reject(new Exception("Context is not set yet"));
            return deferred.promise();
        }

        File f = new File(mContext.getCacheDir(), CachedVideoName);
        if(f.exists() && name.equals(storedVideoName)){
            deferred.resolve(f);
            return deferred.promise();
        }
        // The name is recorded before the fetch so the next call can match it. It is reset to
        // empty on failure, so that call fetches again.
        storedVideoName = name;
        return _getMediaPathByPlaybackNode(mContext, node).fail(new Promise.Fail() {
            @Override
            public void onFail(Exception e) {
                storedVideoName = "";
            }
        });
    }

    protected abstract void _loadPhotoFromUrl(
            String playbackNodePath, String playbackNodeName, SixCacheCallback<String, Drawable> cb);
    public void loadPhotoFromUrl(String playbackNodePath, String playbackNodeName, SixCacheCallback<String, Drawable> cb){
        _loadPhotoFromUrl(playbackNodePath, playbackNodeName, cb);
    }

    /**
     * Clears all three cached lists before deleting, so the next list call of each kind starts
     * again from page 1.
     */
    public Promise<HashMap<String, String>> deletePlaybackNodes(ArrayList<PlaybackNode> nodes){
        cleanPlaybackCache();
        return _deletePlaybackNodes(nodes);
    }
    //----------------------------------------------------------------------------------------------
    // abstract method
    protected abstract Promise<SdCardInfo> _getSdStatus();
    /**
     * Called by formattingSdcard only after the status check and list clearing. formattingSdcard
     * resolves as soon as this returns, so the outcome reaches callers through the listener. An
     * exception thrown here goes to listener.onError and rejects the promise.
     */
    protected abstract void _formattingSdcard(@NonNull final OnFormattingListener listener);
    /**
     * Receives pagesize, page, starttime and endtime, plus trigger_id and trigger_source when a
     * trigger is given.
     */
    protected abstract Promise<ArrayList<PlaybackNode>> cgiSdCardListFilter(HashMap<String, String> query);
    protected abstract Promise<ArrayList<Date>> cgiSdCardListCal(HashMap<String, String> query);
    protected abstract Promise<HashMap<String, String>> _deletePlaybackNodes(ArrayList<PlaybackNode> nodes);
    //----------------------------------------------------------------------------------------------
    // private method

    private void cleanPlaybackCache(){
        // Nulling sends the next call of each list into its reset branch, with page 1, a cleared
        // end flag and a new base time.
        mPlaybackNodeByTrigger = null;
        mPlaybackNodeByTimeOrder = null;
        mPlaybackNodeByDate = null;
    }

    /**
     * Formats the day in the default zone, appends 000000 and parses it back, so a moment at
     * 14:05:09 becomes 00:00:00 of the same day. Returns null if parsing fails.
     */
    private Date startOfDate(Date date){
        Date date1 = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            sdf.setTimeZone(TimeZone.getDefault());
            String dateInString = sdf.format(date)+"000000";
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMddHHmmss");
            date1 = sdf2.parse(dateInString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date1;
    }

    /**
     * Same approach with 235959, so 14:05:09 becomes 23:59:59 of the same day; returns null if
     * parsing fails.
     */
    private Date endOfDate(Date date){
        Date date1 = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            sdf.setTimeZone(TimeZone.getDefault());
            String dateInString = sdf.format(date)+"235959";
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMddHHmmss");
            date1 = sdf2.parse(dateInString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date1;
    }

}
