/*
 * Backs the list of SD-card playback recordings: each PlaybackNode becomes a row with its date,
 * time and thumbnail, plus a video mask for videos. One extra row at the end shows a loading
 * spinner while the manager reports more nodes for the current filter. Thumbnails are requested
 * through the manager with a cache callback, and each row's ImageView is tagged with its thumbnail
 * name so that results arriving for a recycled row are dropped. In delete mode each row gets a
 * checkbox; checked rows are kept by position in a map that the checkbox area, selectItemToDelete
 * and selectAll update and getCheckedList reads.
 */
package com.obnonor.dch.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.device.ipcam.nipca.sdplayback.PlaybackNode;
import com.obnonor.dch.device.ipcam.nipca.sdplayback.SdPlaybackManager;
import com.obnonor.dch.ui.playback.activity.CamPlaybackListActivity;
import com.obnonor.lib.cache.SixCacheCallback;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class CamPlaybackAdapter extends BaseAdapter {
    private SdPlaybackManager          mManager;
    private CamPlaybackListActivity.ListFilter mFilter;
    private Context                    mContext;
    private ArrayList<PlaybackNode>    mPlaybackNodes;
    private boolean                    mIsDeleteMode   = false;
    /**
     * Keyed by list position, holding the node that was at that position when checked. Entries are
     * not remapped when updateList swaps the list; only cleanDeleteModeDate empties the map.
     */
    private HashMap<Integer,PlaybackNode> mCheckedList = new HashMap();

    public CamPlaybackAdapter(Context context, ArrayList<PlaybackNode> playbackNodes, SdPlaybackManager manager, CamPlaybackListActivity.ListFilter filter) {
        mContext = context;
        mPlaybackNodes = playbackNodes;
        mManager = manager;
        mFilter = filter;
	}
    
	@Override
	public int getCount() {
        // Adds one footer row after the nodes, except for an empty list, which has no rows at all.
        // For example, 5 nodes give 6 rows, with the footer at position 5.
        return mPlaybackNodes.size() == 0 ? 0 : mPlaybackNodes.size() + 1 ;
	}

	@Override
	public Object getItem(int position) {
        return mPlaybackNodes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

    @SuppressLint("InflateParams") @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.cell_sd_playback, null);
        }

        ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.cell_playback_progress);
        View content = convertView.findViewById(R.id.playback_content);

        // The footer row is hidden entirely once the manager has no more nodes for the filter, or
        // in delete mode. Otherwise it shows the spinner.
        if (position == mPlaybackNodes.size()) {
            if (isNoMoreData() || mIsDeleteMode) {
                progressBar.setVisibility(View.GONE);
                content.setVisibility(View.GONE);
            } else {
                content.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
            }

        } else {
            content.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            initView(position, convertView);
        }
        return convertView;
    }

    @SuppressLint("NewApi")
    private void initView(final int position, final View convertView) {
        final TextView dateTextView = (TextView) convertView.findViewById(R.id.playback_date);
        final TextView timeTextView = (TextView) convertView.findViewById(R.id.playback_time);
        final RelativeLayout maskContent = (RelativeLayout) convertView.findViewById(R.id.node_video_mask);
        final ImageView imageView = (ImageView) convertView.findViewById(R.id.node_icon);
        final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.playback_check_box);
        final LinearLayout checkBoxArea = (LinearLayout) convertView.findViewById(R.id.playback_check_box_touch_area);

        final Date date = mPlaybackNodes.get(position).getTime();
        // These patterns use the default locale and a 12-hour clock. For example, 14:05 on 3 March
        // prints as "March 03, ..." and "02:05 PM" in an English locale.
        DateFormat fmtDate = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault());
        DateFormat fmtTime = new SimpleDateFormat("hh:mm aaa", Locale.getDefault());

        dateTextView.setText(fmtDate.format(date));
        timeTextView.setText(fmtTime.format(date));

        final String nodePath = mPlaybackNodes.get(position).getDefaultPath();
        final String nodeName = mPlaybackNodes.get(position).getThumbnailName();

        // A recycled view keeps its old thumbnail only if it was last bound to the same thumbnail
        // name. Otherwise the old image is cleared, so a stale picture doesn't show while the new
        // one loads.
        if (imageView.getTag() != null) {
            if (!imageView.getTag().equals(nodeName)) {
                imageView.setBackground(null);
            }
        } else {
            imageView.setBackground(null);
        }

        // The callback below compares the "file" query parameter of the returned key with this
        // tag. Results for a name this view no longer shows are ignored.
        imageView.setTag(nodeName);

        mManager.loadPhotoFromUrl(nodePath, nodeName, new SixCacheCallback<String, Drawable>() {
            @Override
            public void onCache(String key, Drawable item) {
                //Make sure the image is our request image.
                if (Uri.parse(key).getQueryParameter("file").equals(imageView.getTag())) {
                    // The callback is not assumed to run on the UI thread, so the view update is
                    // posted to the main looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() { //if return item is null, set default image for it.

                            // A null drawable from the cache falls back to the default playback
                            // icon.
                            Drawable drawable = (item == null) ?
                                    mContext.getDrawable(R.drawable.ipcam_streaming_playback_on) : item;
                            imageView.setBackground(drawable);
                        }
                    });
                }
            }

            // Failures and progress are ignored, so the row keeps its cleared or previous
            // background.
            @Override
            public void onFail(String key, String msg) {
            }

            @Override
            public void onProgress(String key, long current, long total) {
            }
        });
        // Types other than Picture and Video leave the mask as the recycled view last had it.
        switch (mPlaybackNodes.get(position).getType()) {
            case Picture:
                maskContent.setVisibility(LinearLayout.GONE);
                break;
            case Video:
                maskContent.setVisibility(LinearLayout.VISIBLE);
                break;
            default:
                break;
        }
        if (mIsDeleteMode) {
            checkBoxArea.setVisibility(View.VISIBLE);
            // The checkbox state is restored from the map on every bind, because row views are
            // reused for other positions.
            checkBox.setChecked(mCheckedList.containsKey(position));
            checkBoxArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles membership. A position already in the map is removed, and any other
                    // is added with its node.
                    boolean isChecked = mCheckedList.containsKey(position);
                    checkBox.setChecked(!isChecked);
                    updateCheckedList(position, isChecked);
                }
            });
        } else {
            checkBoxArea.setVisibility(View.GONE);
        }
    }
    /**
     * Toggles the position through the same rule as the checkbox area, then refreshes so the
     * checkbox redraws.
     */
    public void selectItemToDelete(int position) {
        boolean isChecked = mCheckedList.containsKey(position);
        updateCheckedList(position, isChecked);
        notifyDataSetChanged();
    }

    /**
     * Replaces the node list, filter and delete mode together. The checked map is kept as is.
     */
    public void updateList(ArrayList<PlaybackNode> playbackNodes, CamPlaybackListActivity.ListFilter filter, boolean deleteMode) {
        mPlaybackNodes = playbackNodes;
        mFilter = filter;
        mIsDeleteMode = deleteMode;
        notifyDataSetChanged();

    }

    public void showDeleteMode(boolean deleteMode){
        mIsDeleteMode = deleteMode;
        notifyDataSetChanged();
    }
    /**
     * Adds every position not yet checked. Existing entries stay, so calling it twice has no
     * further effect.
     */
    public void selectAll(){
        for(int i = 0 ; i < mPlaybackNodes.size() ; i++){
            if(mCheckedList.get(i) == null){
                mCheckedList.put(i, mPlaybackNodes.get(i));
            }
        }
        notifyDataSetChanged();
    }
    /**
     * Empties the selection without calling notifyDataSetChanged, so visible checkboxes update
     * only on the next redraw.
     */
    public void cleanDeleteModeDate(){
        mCheckedList.clear();
    }

    public ArrayList<PlaybackNode> getCheckedList(){
        // Order follows the HashMap's iteration, not list position.
        ArrayList<PlaybackNode> checkedNodes = new ArrayList<>(mCheckedList.values());
        return checkedNodes;
    }


    /**
     * isChecked means the position is currently in the map.
     */
    private void updateCheckedList(int position, boolean isChecked){
        if(isChecked){
            mCheckedList.remove(position);
        }else {
            mCheckedList.put(position, mPlaybackNodes.get(position));
        }
    }

    /**
     * Picks the manager's end-of-data flag for the active filter. Any other filter value uses the
     * time-order flag.
     */
    private boolean isNoMoreData() {
        boolean isNoMore;
        switch (mFilter) {
            case ByTimeOrder:
                isNoMore = mManager.isNoMoreNodeByTimeOrder();
                break;
            case ByDate:
                isNoMore = mManager.isNoMoreNodeByDate();
                break;
            case ByTrigger:
                isNoMore = mManager.isNoMoreNodeByTrigger();
                break;
            default:
               isNoMore = mManager.isNoMoreNodeByTimeOrder();
                break;
        }
        return isNoMore;
    }

}
