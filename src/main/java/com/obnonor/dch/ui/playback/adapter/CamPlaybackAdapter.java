/*
 * Binds a list of playback nodes to rows that show each node's date and time, a thumbnail fetched
 * through the manager's cache, a mask for videos and, in delete mode, a check box. When there are
 * nodes, one extra row follows them: it shows a progress bar while the active filter still has
 * pages to load and is blank once that filter reports no more data or delete mode is on. Checked
 * nodes are kept in a map keyed by row position; toggling, select-all and clearing all go through
 * that map, and toggling and select-all report the new checked count to the listener. updateList
 * swaps in a fresh copy of the nodes together with the filter and mode, then redraws.
 */
package com.obnonor.dch.ui.playback.adapter;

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
    private OnNodeSelectedListener mOnSelectedListener;
    private Context mContext;
    private ArrayList<PlaybackNode> mPlaybackNodes;
    private SdPlaybackManager mManager;
    private boolean mIsDeleteMode = false;
    private CamPlaybackListActivity.ListFilter mFilter;
    /**
     * Keys are positions in mPlaybackNodes, and values are the nodes found there when checked;
     * updateList leaves this map untouched, and cleanDeleteModeDate is the only method here that
     * empties it.
     */
    private HashMap<Integer, PlaybackNode> mCheckedList = new HashMap<>();

    public CamPlaybackAdapter(Context context, ArrayList<PlaybackNode> playbackNodes, SdPlaybackManager manager, OnNodeSelectedListener listener, CamPlaybackListActivity.ListFilter filter) {
        mContext = context;
        // A copy: the manager appends its next page to its own list off the main thread.
        mPlaybackNodes = new ArrayList<>(playbackNodes);
        mManager = manager;
        mOnSelectedListener = listener;
        mFilter = filter;
    }

    public interface OnNodeSelectedListener {
        void onNodeSelectedListener(int checkedCount, int pos);
    }

    // One extra row at the end serves as the "loading more" indicator.
    @Override
    public int getCount() {
        // With 3 nodes this returns 4: positions 0–2 are nodes and position 3 is the footer; with
        // no nodes it returns 0, so no footer is shown either.
        return mPlaybackNodes.size() == 0? 0 : mPlaybackNodes.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return mPlaybackNodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Footer and node rows share one layout, so a recycled view may be either, which is why
        // every branch below sets the visibility of both the progress bar and the content.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.cell_sd_playback, null);
        }
        ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.cell_playback_progress);
        View content = convertView.findViewById(R.id.playback_content);
        // Only the footer row has a position equal to the node count.
        if(position == mPlaybackNodes.size()) {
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
    private void initView(final int position, View convertView) {
        TextView dateTextView = (TextView) convertView.findViewById(R.id.playback_date);
        TextView timeTextView = (TextView) convertView.findViewById(R.id.playback_time);
        final ImageView imageView = (ImageView) convertView.findViewById(R.id.node_icon);
        View maskContent = convertView.findViewById(R.id.node_video_mask);
        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.playback_check_box);
        LinearLayout checkBoxArea = (LinearLayout) convertView.findViewById(R.id.playback_check_box_touch_area);

        Date date = mPlaybackNodes.get(position).getTime();
        // Formatters are built on each bind in the default locale; "hh" gives a 12-hour clock and
        // "aaa" the AM/PM marker.
        DateFormat fmtDate = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault());
        DateFormat fmtTime = new SimpleDateFormat("hh:mm aaa", Locale.getDefault());
        dateTextView.setText(fmtDate.format(date));
        timeTextView.setText(fmtTime.format(date));

        String nodePath = mPlaybackNodes.get(position).getDefaultPath();
        String nodeName = mPlaybackNodes.get(position).getThumbnailName();
        // The old background is cleared only when the view was last bound to a different thumbnail
        // or never tagged, so rebinding the same node keeps its image visible while the load runs
        // again.
        if (imageView.getTag() != null) {
            if (imageView.getTag().equals(nodeName))
                ;
            else
                imageView.setBackground(null);
        } else
            imageView.setBackground(null);
        // The tag records which thumbnail this view now expects; onCache compares against it.
        imageView.setTag(nodeName);
        // Progress and failure are ignored, so a failed load leaves the background cleared.
        mManager.loadPhotoFromUrl(nodePath, nodeName, new SixCacheCallback<String, Drawable>() {

            @Override
            public void onProgress(final String key, final long bytesLoaded, final long bytesTotal) {
            }

            @Override
            public void onFail(final String key, final String errMsg) {
            }

            @Override
            public void onCache(final String key, final Drawable item) {
                // The cache key is parsed as a URI, and its "file" query parameter is matched
                // against the view's current tag so a late result for a recycled view is dropped.
                final String lensFilename = Uri.parse(key).getQueryParameter("file");
                if (lensFilename.equals(imageView.getTag())) {
                    // Posting to the main looper makes the view change on the UI thread, whatever
                    // thread delivers the callback.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The view may have been rebound to another node since the post.
                            if (!lensFilename.equals(imageView.getTag()))
                                return;
                            // A null cached item falls back to the default playback icon.
                            Drawable drawable = (item == null) ? mContext.getDrawable(R.drawable.ipcam_streaming_playback_on) : item;
                            imageView.setBackground(drawable);
                        }
                    });
                }
            }

        });

        // Node types other than Video and Picture leave the mask as the previous binding of this
        // view set it.
        switch (mPlaybackNodes.get(position).getType()) {
            case Video:
                maskContent.setVisibility(View.VISIBLE);
                break;
            case Picture:
                maskContent.setVisibility(View.GONE);
                break;
            default:
                break;
        }
        // Check box
        if (mIsDeleteMode) {
            checkBoxArea.setVisibility(View.VISIBLE);
            // Checked state comes from the map by position, so it survives view recycling.
            checkBox.setChecked(mCheckedList.containsKey(position));
            checkBoxArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectItemToDelete(position);
                }
            });
        } else
            checkBoxArea.setVisibility(View.GONE);
    }

    // Delete mode
    public void selectItemToDelete(int position) {
        // A row already in the map is removed and any other row is added; the list is then
        // redrawn, and the listener receives the new count and the toggled position.
        boolean isChecked = mCheckedList.containsKey(position);
        updateCheckedList(position, isChecked);
        notifyDataSetChanged();
        if (mOnSelectedListener != null) {
            mOnSelectedListener.onNodeSelectedListener(mCheckedList.size(), position);
        }
    }

    public void updateList(ArrayList<PlaybackNode> nodes, CamPlaybackListActivity.ListFilter filter, boolean isDeleteMode) {
        // Assigning a new copy lets the caller keep changing its own list without touching what is
        // displayed.
        mPlaybackNodes = new ArrayList<>(nodes);
        mFilter = filter;
        mIsDeleteMode = isDeleteMode;
        notifyDataSetChanged();
    }

    public void selectAll() {
        // Adds each position not yet checked, so entries already present stay as they are; the
        // listener then receives -1 in place of a row position.
        for (int i = 0; i < mPlaybackNodes.size(); i++) {
            if (mCheckedList.get(i) == null)
                mCheckedList.put(i, mPlaybackNodes.get(i));
        }
        if (mOnSelectedListener != null) {
            mOnSelectedListener.onNodeSelectedListener(mCheckedList.size(), -1);
        }
        notifyDataSetChanged();
    }

    public void cleanDeleteModeDate() {
        mCheckedList.clear();
    }

    public ArrayList<PlaybackNode> getCheckedList() {
        // Order follows the HashMap's iteration, not row order.
        return new ArrayList<>(mCheckedList.values());
    }

    private void updateCheckedList(int pos, boolean isChecked) {
        if (isChecked) {
            mCheckedList.remove(Integer.valueOf(pos));
        } else {
            mCheckedList.put(pos, mPlaybackNodes.get(pos));
        }
    }

    private boolean isNoMoreData() {
        switch (mFilter) {
            case ByTimeOrder:
                return mManager.isNoMoreNodeByTimeOrder();
            case ByDate:
                return mManager.isNoMoreNodeByDate();
            case ByTrigger:
                return mManager.isNoMoreNodeByTrigger();
        }
        // Any filter value not named above is treated like time order.
        return mManager.isNoMoreNodeByTimeOrder();
    }

}
