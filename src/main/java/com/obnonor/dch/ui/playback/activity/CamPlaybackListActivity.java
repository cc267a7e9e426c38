/*
 * Lists the playback recordings held on an IP camera's SD card and lets the user filter, page
 * through, open and delete them. Every list load goes through mListPlaybackNodeRequests, which
 * records the active filter and asks the SdPlaybackManager for a promise of nodes. The first
 * load's result builds the adapter in mGetNodes; later loads pass through mRefreshList or the
 * scroll handler, which push the new list into the existing adapter. The filter state is
 * mCurrentListFilter together with mDate or mModule, and the one the filter needs must be set
 * before a ByDate or ByTrigger request, because both the request and mRefreshList read it. Opening
 * an item first fetches its video file or pictures, then starts a viewer activity for a result,
 * and the list is reloaded when that viewer returns.
 */
package com.obnonor.dch.ui.playback.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.MDManager;
import com.obnonor.dch.device.MDBaseDevice;
import com.obnonor.dch.device.MDDevice;
import com.obnonor.dch.device.MDModule;
import com.obnonor.dch.device.ipcam.MDBaseIpcam;
import com.obnonor.dch.device.ipcam.nipca.sdplayback.PlaybackNode;
import com.obnonor.dch.device.ipcam.nipca.sdplayback.SdPlaybackManager;
import com.obnonor.dch.ui.activity.BaseActivity;
import com.obnonor.dch.ui.activity.PolicySelectActorActivity;
import com.obnonor.dch.ui.fragment.NumberPickerFragment;
import com.obnonor.dch.ui.playback.adapter.CamPlaybackAdapter;
import com.obnonor.lib.cache.SixCacheCallback;
import com.obnonor.lib.utils.DialogUtil;
import com.yalantis.pulltorefresh.library.PullToRefreshView;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.belderio.utils.ImageUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.lanlato.utils.Deferred;
import org.lanlato.utils.Promise;

/**
 * The camera comes from the device passed in the intent, and the menu, filter bar, delete button
 * and endless scrolling all drive the same request and callback pair described above.
 */
public class CamPlaybackListActivity extends BaseActivity {
    /**
     * Picks which manager query mListPlaybackNodeRequests issues, what isNoMoreData checks and
     * what the filter bar shows in mRefreshList; ByTimeOrder is the unfiltered default and hides
     * the filter bar.
     */
    public enum ListFilter{
        ByTimeOrder,
        ByDate,
        ByTrigger
    }

    public static final String TAG = CamPlaybackListActivity.class.getSimpleName();
    /**
     * Both request codes are told apart in onActivityResult: viewer results reload the list,
     * module picks switch to the trigger filter.
     */
    private static final int ITEM_CLICK_ACTIVITY_REQUEST_CODE = 132;
    private static final int SELECT_MODULE = 619;

    private MDBaseIpcam mCam;
    private SdPlaybackManager mPlaybackManager;
    private ArrayList<PlaybackNode> mNodes;
    private PlaybackNode mSelectedNode;

    private DateFormat mFmtDate = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault());
    private Date mDate;
    private MDModule mModule;
    /**
     * Local path of the last fetched video file, handed to the video viewer; a repeated tap on the
     * same node reuses it instead of downloading again.
     */
    private String mLastOpenedVideoUrl = "null";
    /**
     * Default path plus default name of the last opened node; openNodeActivity compares against it
     * to skip the fetch, and mNodeFetchFail puts the literal "null" back so the next tap fetches
     * again.
     */
    private String mLastNodeDetectString = "null";
    /**
     * Set only in onCreateOptionsMenu; the done callbacks and changeToolbarMode use it to show or
     * hide the delete and cancel items.
     */
    private Menu mMenu;
    private ListFilter mCurrentListFilter = ListFilter.ByTimeOrder;
    /**
     * While true, taps select items for deletion and endless scrolling is switched off.
     */
    private boolean mIsDeleteMode = false;

    //ui
    private CamPlaybackAdapter mAdapter;
    private ListView mListView;
    private PullToRefreshView mRefreshView;
    private ImageView mSearchIcon;
    private LinearLayout mDateFilterContent;
    private TextView mDateFilterText;
    private ImageButton mDateFilterCancel;
    private Button mDeleteBtn;
    private LinearLayout mEmptyContent;

    /**
     * Starts this screen for the given device, which IntentWithDevice packs into the intent.
     */
    public static void go(Context context, MDBaseDevice baseDevice) {
        Intent intent = IntentWithDevice(context, CamPlaybackListActivity.class, baseDevice);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cam_playback_list);

        // initialCam casts mDevice, and initialComponent issues the first list request through
        // mPlaybackManager, so these calls keep this order.
        initialDevice();
        initialCam();
        initialActionBar();
        initialComponent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each time the screen becomes visible the camera is updated and then prepared; a failed
        // update shows the try-again alert. onPause undoes this with stop.
        mCam.update().done(new Promise.Done<Boolean>() {
            @Override
            public void onDone(Boolean result) {
                mCam.prepare();
            }
        }).fail(mDefaultFailt);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mCam.stop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_playback_list, menu);
        mMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, including ones not matched by the switch.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_cancel:
                changeToolbarMode(false);
                break;
            case R.id.action_delete:
                changeToolbarMode(true);
                break;
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored, so the filter and list stay as they were.
        if(resultCode != RESULT_OK) 
            return;
        switch (requestCode) {
        case SELECT_MODULE:
            updateModuleFromActivityResult(data);
            break;
        case ITEM_CLICK_ACTIVITY_REQUEST_CODE:
            // A viewer has closed, so the list is reloaded from its first page with the current
            // filter and a progress dialog.
            mListPlaybackNodeRequests(true, false, true, mCurrentListFilter)
                    .fail(mDefaultFailt)
                    .done(mRefreshList);
            break;
        }
    }

    private void initialCam() {
        // Assumes the device is an MDBaseIpcam; any other device type makes this cast throw
        // ClassCastException.
        mCam = (MDBaseIpcam) mDevice;
        mPlaybackManager = mCam.getSdPlaybackManager();
        mPlaybackManager.setContext(this);
    }

    private void initialActionBar() {
        setToolbarTitle(mCam.getDisplayName());
        setToolbarBackEnabled(true);
    }

    private void initialComponent() {
        mRefreshView = (PullToRefreshView) findViewById(R.id.refresh_view);
        mRefreshView.setOnRefreshListener(onRefreshListener);
        mListView = (ListView) findViewById(R.id.sdplayback_list);
        // First load: refresh and extend are both true and the result goes to mGetNodes, which
        // creates the adapter; mListView has to be looked up before this so setAdapter can attach
        // to it.
        mListPlaybackNodeRequests(true, true, true, mCurrentListFilter)
                .fail(mDefaultFailt)
                .done(mGetNodes);

        mSearchIcon = (ImageView) findViewById(R.id.sdplayback_search_icon);
        mSearchIcon.setOnClickListener(onSearchClickListener);

        mDateFilterContent = (LinearLayout) findViewById(R.id.sdplayback_search_filter);
        mDateFilterContent.setOnClickListener(onFilterClickListener);
        mDateFilterText = (TextView) findViewById(R.id.sdplayback_filter_text);
        mDateFilterCancel = (ImageButton) findViewById(R.id.sdplayback_filter_cancel);
        mDateFilterCancel.setOnClickListener(mCancelListener);

        mDeleteBtn = (Button) findViewById(R.id.sdplayback_delete);
        mDeleteBtn.setOnClickListener(onDeleteListener);

        mEmptyContent = (LinearLayout) findViewById(R.id.sdplayback_empty_content);
    }

    /**
     * Clears the adapter's selection and redraws the list in or out of delete mode. The delete
     * button stays disabled until mOnNodeSelectedListener reports a selection, and in delete mode
     * the toolbar back control becomes a "select" label that selects every item.
     */
    private void changeToolbarMode(boolean isDeleteMode) {
        mAdapter.cleanDeleteModeDate();
        mIsDeleteMode = isDeleteMode;
        mAdapter.updateList(mNodes, mCurrentListFilter, mIsDeleteMode);
        mMenu.findItem(R.id.action_delete).setVisible(!mIsDeleteMode);
        mMenu.findItem(R.id.action_cancel).setVisible(mIsDeleteMode);
        mDeleteBtn.setEnabled(false);
        mDeleteBtn.setVisibility(mIsDeleteMode ? View.VISIBLE : View.GONE);
        if(mIsDeleteMode) {
            String selectAll = getString(R.string.select);
            setToolbarBackString(selectAll, selectAllListener);
        } else {
            setToolbarBackEnabled(true);
        }
    }

    private View.OnClickListener selectAllListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mAdapter.selectAll();
        }
    };

    /**
     * Pull-to-refresh reloads the first page without a progress dialog, since the refresh view
     * shows its own spinner, which mRefreshList or mDefaultFailt then stops.
     */
    private PullToRefreshView.OnRefreshListener onRefreshListener = new PullToRefreshView.OnRefreshListener() {
        @Override
        public void onRefresh() {
            mListPlaybackNodeRequests(true, false, false, mCurrentListFilter)
                    .fail(mDefaultFailt)
                    .done(mRefreshList);
        }
    };

    private View.OnClickListener onDeleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The adapter exists only after the first load has finished, so the button does
            // nothing before then.
            if(mAdapter != null) {
                showConfirmDialog(R.string.alert_delete_playback_message);
            }
        }
    };

    private DialogInterface.OnClickListener doDeleteConfirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // This progress dialog is dismissed when mRefreshList finishes the reload that
            // leftDeleteModeAndRefresh starts, or earlier by leftDeleteModeAndRefresh itself or by
            // mDefaultFailt.
            showProgressDialog();
            ArrayList<PlaybackNode> selectedList = mAdapter.getCheckedList();
            mPlaybackManager.deletePlaybackNodes(selectedList)
                    .fail(mDefaultFailt)
                    .done(new Promise.DoneOnMainThread<HashMap<String, String>>() {
                        @Override
                        public void onDone(HashMap<String, String> result) {
                            leftDeleteModeAndRefresh(result);
                        }
                    });
        }
    };

    private View.OnClickListener onSearchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Index 0 is the date filter and index 1 the trigger filter; mPickFilterListener maps
            // the picked index back in the same order.
            String[] selections = { getString(R.string.playback_list_date), getString(R.string.playback_list_trigger) };
            showPicker(selections, mPickFilterListener);
        }
    };

    private View.OnClickListener onFilterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A tap on the filter bar reopens the chooser for the active filter; under ByTimeOrder
            // the bar is hidden, so nothing happens.
            switch (mCurrentListFilter) {
            case ByDate:
                showDatePicker();
                break;
            case ByTrigger:
                showDeviceList();
                break;
            default:
                break;
            }
        }
    };

    private void updateModuleFromActivityResult(Intent data) {
        // The device id and module JSON come back from PolicySelectActorActivity; -1 is the
        // fallback when the id extra is absent.
        final int deviceId = data.getIntExtra("ExtraModuleDeviceId", -1);
        String moduleString = data.getStringExtra("ExtraModule");
        try {
            JSONObject moduleObject = new JSONObject(moduleString);
            MDDevice device = MDManager.getInstance().getDeviceListCopy().get(deviceId);
            // mModule has to be assigned before the ByTrigger request, because both the request
            // and mRefreshList read it.
            mModule = MDModule.fromJSON(moduleObject, device);
            mListPlaybackNodeRequests(true, false, true, ListFilter.ByTrigger)
                    .fail(mDefaultFailt)
                    .done(mRefreshList);
        } catch (JSONException e) {
            // Unparseable module JSON is only printed, and the current filter and list are left
            // unchanged.
            e.printStackTrace();
        }
    }

    private NumberPickerFragment.OnNumberPickedListener mPickFilterListener = new NumberPickerFragment.OnNumberPickedListener() {
        @Override
        public void onNumberPicked(int which, String value) {
            // Indices follow the order of the selections array built in onSearchClickListener.
            switch (which){
            case 0:
                showDatePicker();
                break;
            case 1:
                showDeviceList();
                break;
            default:
                break;
            }
        }
    };

    private View.OnClickListener mCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clearing the date and requesting ByTimeOrder drops the filter and hides the filter
            // bar once mRefreshList runs.
            mDate = null;

            mListPlaybackNodeRequests(true, false, true, ListFilter.ByTimeOrder)
                    .fail(mDefaultFailt)
                    .done(mRefreshList);
        }
    };

    private void showDatePicker() {
        // The progress dialog stays open until mDoneFilterByDate has turned the dates into picker
        // text, or until mDefaultFailt runs.
        showProgressDialog();
        mPlaybackManager.listDateWithPlayback(false)
                .fail(mDefaultFailt)
                .done(mDoneFilterByDate);
    }

    private void showDeviceList() {
        Intent intent = new Intent(CamPlaybackListActivity.this, PolicySelectActorActivity.class);
        // Asks the selector for a Notifier module only and for the module itself, which comes back
        // as the SELECT_MODULE result.
        intent.putExtra("ExtraRole", MDModule.Role.Notifier);
        intent.putExtra("JustGetModule", true);
        startActivityForResult(intent, SELECT_MODULE);
    }

    private void showConfirmDialog(final int stringId) {
        // Posted to the UI thread so the dialog can be shown from any caller.
        runOnUiThread(new Runnable() {
            public void run() {
                DialogUtil.show(CamPlaybackListActivity.this, stringId, R.string.yes, doDeleteConfirmListener, R.string.no, null);
            }
        });
    }

    /**
     * Asks the manager whether the active filter's listing has no more pages; an unmatched filter
     * counts as exhausted. Despite its name, moreDate holds the "no more" flag.
     */
    private boolean isNoMoreData() {
        boolean moreDate;
        switch (mCurrentListFilter){
        case ByDate:
            moreDate = mPlaybackManager.isNoMoreNodeByDate();
            break;
        case ByTrigger:
            moreDate = mPlaybackManager.isNoMoreNodeByTrigger();
            break;
        case ByTimeOrder:
            moreDate = mPlaybackManager.isNoMoreNodeByTimeOrder();
            break;
        default:
            moreDate = true;
            break;
        }
        return moreDate;
    }

    /**
     * Builds a new adapter each time it is called and attaches the click and scroll listeners with
     * it.
     */
    private void setAdapter(ArrayList<PlaybackNode> playbackNodes) {
        mAdapter = new CamPlaybackAdapter(this, playbackNodes, mPlaybackManager, mOnNodeSelectedListener, mCurrentListFilter);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mItemListener);
        mListView.setOnScrollListener(mScrollListener);
    }

    private AdapterView.OnItemClickListener mItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // In delete mode a tap toggles the item's selection instead of opening it.
            if(mIsDeleteMode) {
                mAdapter.selectItemToDelete(position);
            } else {
                openNodeActivity(position);
            }
        }

    };
    /**
     * Allows only one page request at a time: set before the request and cleared in both the done
     * and the fail callbacks.
     */
    boolean isScrollLoading = false;
    private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if(mIsDeleteMode) {
                return;
            }
            // When the list is longer than two screens, loading starts one screen before the end.
            // For example, with 5 visible rows and 20 items in total, the trigger is 10 + 5 + 5 =
            // 20 when row 10 is first, so the request starts there instead of waiting until row 15
            // is first.
            int trigger = firstVisibleItem + visibleItemCount;
            if(totalItemCount > visibleItemCount * 2) { //for endless scrolling 
                trigger += visibleItemCount;
            }
            if(!isNoMoreData() && trigger == totalItemCount && !isScrollLoading) {
                isScrollLoading = true;
                // refresh false and extend true asks the manager for the next page; the returned
                // list replaces mNodes and is pushed into the existing adapter.
                mListPlaybackNodeRequests(false, true, false, mCurrentListFilter)
                        .fail(new Promise.FailOnMainThread() {
                            @Override
                            public void onFail(Exception e) {
                                isScrollLoading = false;
                                mDefaultFailt.onFail(e);
                            }
                        })
                        .done(new Promise.DoneOnMainThread<ArrayList<PlaybackNode>>() {
                            @Override
                            public void onDone(ArrayList<PlaybackNode> result) {
                                mNodes = result;
                                mAdapter.updateList(mNodes, mCurrentListFilter, mIsDeleteMode);
                                isScrollLoading = false;
                            }
                        });              
            }
        }
    };

    private void openNodeActivity(int position) {
        // The default path plus default name identify the node, so tapping the same node again
        // reuses the file or pictures already fetched.
        mSelectedNode = (PlaybackNode) mAdapter.getItem(position);
        String urlValue = mSelectedNode.getDefaultName();
        String defaultPath = mSelectedNode.getDefaultPath();
        final String detectString = defaultPath + urlValue;

        // A node with no default name is ignored: no progress dialog is shown and the remembered
        // node stays the same.
        if(urlValue != null) {
            showProgressDialog();
            switch (mSelectedNode.getType()) {
            case Video:
                if(mLastNodeDetectString.equals(detectString)) {
                    openVideoActivity();
                } else {
                    mPlaybackManager.getLocalVideoPathByNode(mSelectedNode)
                            .done(openVideoActivity)
                            .fail(mNodeFetchFail);
                }
               break;
            case Picture:
                if(mLastNodeDetectString.equals(detectString)) {
                    openPictureActivity();
                } else {
                    getAllPictureAndSave(mSelectedNode).done(doneAndOpenPictureActivity).fail(mNodeFetchFail);
                }
                break;
            default:
                break;
            }
            // Recorded as soon as the fetch starts; if the fetch fails, mNodeFetchFail resets it
            // so the next tap retries.
            mLastNodeDetectString = detectString;
        }
    }

    /**
     * Starts one manager load for each path and name pair. Each loaded image is saved as a temp
     * JPEG at quality 100, named by its index ("0", "1", ...). Any load failure rejects the
     * returned promise.
     */
    private Promise<Boolean> getAllPictureAndSave(final PlaybackNode node){
        final Deferred<Boolean> deferred = new Deferred<>();
        // The decrement and the zero check happen in one atomic step, so only the last callback to
        // finish sees zero and resolves the promise.
        final AtomicInteger remaining = new AtomicInteger(node.getPaths().size());

        for(int i = 0; i<node.getPaths().size(); i++) {
            // Captured so each callback saves under its own index.
            final int finalI = i;
            mPlaybackManager.loadPhotoFromUrl(node.getPaths().get(i), node.getNames().get(i), new SixCacheCallback<String, Drawable>() {
                @Override
                public void onCache(String key, Drawable item) {
                    Bitmap pictureBitmap = ImageUtils.drawableToBitmap(item);
                    ImageUtils.saveBitmapToFileTemp(CamPlaybackListActivity.this, finalI + "", pictureBitmap, Bitmap.CompressFormat.JPEG, 100);

                    // The promise resolves once every index has been saved.
                    if(remaining.decrementAndGet() == 0) {
                        deferred.resolve(true);
                    }
                }

                @Override
                public void onProgress(String key, long progress, long target) {
                }

                @Override
                public void onFail(String key, String message) {
                    deferred.reject(new Exception(message));
                }
            });

        }
        return deferred.promise();
    }

    private Promise.DoneOnMainThread<ArrayList<Date>> mDoneFilterByDate = new Promise.DoneOnMainThread<ArrayList<Date>>() {
        @Override
        public void onDone(final ArrayList<Date> result) {
            // Each date is formatted with mFmtDate for display only; the picked index maps back
            // into result, so mDate gets the original Date and no text is parsed back.
            String[] dateStringList = new String[result.size()];
            for(int i=0; i<result.size(); i++) {
                Date date = result.get(i);
                dateStringList[i] = mFmtDate.format(date);
            }

            dismissProgressDialog();
            showPicker(dateStringList, new NumberPickerFragment.OnNumberPickedListener() {
                @Override
                public void onNumberPicked(int which, String value) {
                    showProgressDialog();
                    // mDate is set before the ByDate request, because listPlaybackByDate and
                    // mRefreshList both read it.
                    mDate = result.get(which);

                    mListPlaybackNodeRequests(true, false, true, ListFilter.ByDate)
                            .fail(mDefaultFailt)
                            .done(mRefreshList);
                }
            });

        }
    };

    private CamPlaybackAdapter.OnNodeSelectedListener mOnNodeSelectedListener = new CamPlaybackAdapter.OnNodeSelectedListener() {
        @Override
        public void onNodeSelectedListener(int onSelectedSize, int selectPosition) {
            // The delete button is enabled only while at least one item is selected.
            mDeleteBtn.setEnabled(onSelectedSize>0);
        }
    };

    private void leftDeleteModeAndRefresh(HashMap<String, String> result) {
        // Leaves delete mode first so the reloaded list is drawn without selection boxes, then
        // reloads from the first page with a progress dialog.
        changeToolbarMode(false);
        mListPlaybackNodeRequests(true, false, true, mCurrentListFilter)
                .fail(mDefaultFailt)
                .done(mRefreshList);
        // If any node reports "not exist" or "not delete", the dialog shown for the delete is
        // dismissed here.
        if(result.containsValue("not exist") || result.containsValue("not delete"))
            dismissProgressDialog();
    }

    private void showPicker(String[] list, NumberPickerFragment.OnNumberPickedListener listener) {
        // Shows a single-choice picker over the given strings; the listener receives the chosen
        // index and its text.
        NumberPickerFragment pickerFragment = NumberPickerFragment.newInstance(list);
        pickerFragment.setOnNumberPickedListener(listener);
        pickerFragment.show(getSupportFragmentManager(), "TimePickerDialogFragment");
    }

    /**
     * Handles only the first load: it creates the adapter, shows the delete item only when there
     * are nodes, and shows the empty view when the list is empty.
     */
    private Promise.DoneOnMainThread<ArrayList<PlaybackNode>> mGetNodes = new Promise.DoneOnMainThread<ArrayList<PlaybackNode>>() {
        @Override
        public void onDone(ArrayList<PlaybackNode> result) {
            dismissProgressDialog();
            mNodes = result;
            setAdapter(mNodes);
            mMenu.findItem(R.id.action_delete).setVisible(mNodes.size()>0);
            mEmptyContent.setVisibility(mNodes.size()>0? View.GONE: View.VISIBLE);
        }
    };

    /**
     * Handles every later full reload: it stops the progress dialog and the pull spinner and
     * creates the adapter if the first load has not run yet. It then fills the filter bar with the
     * chosen date or the trigger device's name, or hides the bar for time order.
     */
    private Promise.DoneOnMainThread<ArrayList<PlaybackNode>> mRefreshList = new Promise.DoneOnMainThread<ArrayList<PlaybackNode>>() {
        @Override
        public void onDone(ArrayList<PlaybackNode> nodes) {
            dismissProgressDialog();
            mRefreshView.setRefreshing(false);
            mNodes = nodes;
            if (mAdapter == null) {
                setAdapter(mNodes);
            } else {
                mAdapter.updateList(mNodes, mCurrentListFilter, mIsDeleteMode);
            }
            mMenu.findItem(R.id.action_delete).setVisible(mNodes.size()>0);
            switch (mCurrentListFilter) {
            case ByDate:
                mDateFilterContent.setVisibility(View.VISIBLE);
                String dateText = mFmtDate.format(mDate);
                mDateFilterText.setText(dateText);
                break;
            case ByTrigger:
                mDateFilterContent.setVisibility(View.VISIBLE);
                MDDevice device = mModule.getDevice();
                mDateFilterText.setText(device.getDisplayName());
                break;
            case ByTimeOrder:
                mDateFilterContent.setVisibility(View.GONE);
                break;
            default:
                break;
            }
        }
    };

    private Promise.DoneOnMainThread<File> openVideoActivity = new Promise.DoneOnMainThread<File>() {
        @Override
        public void onDone(File result) {
            // The downloaded file's path is stored so the viewer gets it now and a repeated tap on
            // this node can reuse it.
            mLastOpenedVideoUrl = result.getPath();
            openVideoActivity();
        }
    };

    private Promise.Done<Boolean> doneAndOpenPictureActivity = new Promise.DoneOnMainThread<Boolean>() {
        @Override
        public void onDone(Boolean isSave) {
            // The saved flag is not checked; reaching done means every picture was saved.
            openPictureActivity();
        }
    };

    private void openVideoActivity() {
        dismissProgressDialog();
        // The node travels as a JSON string, and the request code makes onActivityResult reload
        // the list when the viewer returns.
        CamPlaybackVideoActivity.goActivityResult(CamPlaybackListActivity.this, mCam, mSelectedNode.toJSONObject().toString(), ITEM_CLICK_ACTIVITY_REQUEST_CODE, mLastOpenedVideoUrl);
    }

    private void openPictureActivity() {
        dismissProgressDialog();
        CamPlaybackSnapshotActivity.goActivityResult(CamPlaybackListActivity.this, mCam, mSelectedNode.toJSONObject().toString(), ITEM_CLICK_ACTIVITY_REQUEST_CODE);
    }

    /**
     * Shared failure handler: it stops both progress indicators and offers a retry.
     */
    private Promise.FailOnMainThread mDefaultFailt = new Promise.FailOnMainThread() {
        @Override
        public void onFail(Exception e) {
            dismissProgressDialog();
            mRefreshView.setRefreshing(false);
            showTryAgainAlert();
        }
    };

    private Promise.FailOnMainThread mNodeFetchFail = new Promise.FailOnMainThread() {
        @Override
        public void onFail(Exception e) {
            // Forgetting the node makes the next tap fetch again instead of opening a file that
            // was never loaded.
            mLastNodeDetectString = "null";
            mDefaultFailt.onFail(e);
        }
    };

    /**
     * Sets mCurrentListFilter as a side effect before the request, so isNoMoreData, the filter bar
     * and the adapter all follow the new filter. Callers pass (true, true, true) for the first
     * load, (true, false, ...) for a reload from the first page and (false, true, false) for the
     * next page.
     */
    private Promise<ArrayList<PlaybackNode>> mListPlaybackNodeRequests(boolean refresh, boolean extend, boolean showProgress, ListFilter filter) {
        if (showProgress) {
            showProgressDialog();
        }
        mCurrentListFilter = filter;
        Promise<ArrayList<PlaybackNode>> promise = null;
        switch (mCurrentListFilter){
        case ByDate:
            promise = mPlaybackManager.listPlaybackByDate(refresh, extend, mDate);
            break;
        case ByTrigger:
            promise = mPlaybackManager.listPlaybackByTrigger(refresh, extend, mModule);
            break;
        case ByTimeOrder:
            promise = mPlaybackManager.listPlaybackByTimeOrder(refresh, extend);
            break;
        default:
            break;
        }
        return promise;
    }
}
