/*
 * Base screen for one playback node that moves the same main and control views between portrait
 * and landscape containers and can delete the node. onCreate resolves the device, its
 * SdPlaybackManager and the node parsed from the intent. It then lets the subclass fill its info
 * and supply its layouts, and attaches them to the containers for the current orientation.
 * onConfigurationChanged repeats the attach-and-show steps, and the subclass component hooks run
 * again each time. Deletion runs through a confirm dialog and the manager's promise, and the
 * outcome is sent back as an activity result.
 */
package com.obnonor.dch.ui.playback.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.device.MDBaseDevice;
import com.obnonor.dch.device.ipcam.MDBaseIpcam;
import com.obnonor.dch.device.ipcam.nipca.sdplayback.PlaybackNode;
import com.obnonor.dch.device.ipcam.nipca.sdplayback.SdPlaybackManager;
import com.obnonor.dch.ui.activity.BaseActivity;
import com.obnonor.lib.utils.DialogUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.lanlato.utils.Promise;

public abstract class CamPlaybackDefaultRotateActivity extends BaseActivity {

    /**
     * Extra key shared by getDefaultIntent, which writes the node JSON, and initialNode, which
     * reads it back.
     */
    protected static final String KEY_NODE = "node";

    protected SdPlaybackManager mPlaybackManager;
    protected PlaybackNode mNode;

    private View mBackgroundContent;
    protected FrameLayout mMainContent;
    protected FrameLayout mMainContentLandscape;
    protected FrameLayout mControlContent;
    protected FrameLayout mControlContentLandscape;

    private View mMainLayout;
    private View mControlLayout;
    private View mControlLayoutLandscape;

    /**
     * Attached to the children of the landscape main container. In portrait a tap does nothing; in
     * landscape each tap flips the overlaid controls between visible and gone.
     */
    private View.OnClickListener mMainOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isLandscapeMode()) {
                boolean isVisible = mControlContentLandscape.getVisibility() == View.VISIBLE;
                mControlContentLandscape.setVisibility(isVisible ? View.GONE : View.VISIBLE);
            }
        }
    };

    /**
     * Called once from onCreate with the layout fields as they stand, possibly null; the views
     * attached later are whatever the three setLayout setters have stored by the time it returns.
     */
    protected abstract void setAllContentLayout(View mainLayout, View controlLayout,
                                                View controlLayoutLandscape);

    /**
     * Receives the container for the current orientation, not the control layout itself, and runs
     * again after every configuration change.
     */
    protected abstract void initialControlLayoutComponent(View controlLayout);

    protected abstract void initialMainLayoutComponent(View mainLayout);

    protected abstract void initialInfo();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_cam_playback_default_rotate);

        // Order matters: the playback manager is taken from mDevice, and initialInfo comes after
        // initialNode so subclasses can read mNode, which stays null when the extra is not valid
        // JSON.
        initialDevice();
        initialCamAndPlaybackManager();
        initialNode();

        initialInfo();

        initialActionBar();
        // The containers must be found, and the subclass layouts stored, before
        // addAllLayoutInContent puts the layouts into the containers.
        initialAllContent();
        setAllContentLayout(mMainLayout, mControlLayout, mControlLayoutLandscape);

        addAllLayoutInContent();
        initialControlLayoutComponent(isLandscapeMode() ? mControlContentLandscape : mControlContent);
        initialMainLayoutComponent(mMainLayout);
        detectComponentVisibleByIsLandscapeMode();
    }

    public static Intent getDefaultIntent(Activity from, MDBaseDevice baseDevice, String nodeJsonObjectString,
                                          Class<? extends BaseActivity> myClass) {
        // The node travels as its JSON string and is parsed again in initialNode of the started
        // activity.
        Intent intent = IntentWithDevice(from, myClass, baseDevice);
        intent.putExtra(KEY_NODE, nodeJsonObjectString);
        return intent;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Same sequence as the end of onCreate: the views move into the containers for the new
        // orientation and the subclass hooks run on them again.
        addAllLayoutInContent();
        initialControlLayoutComponent(isLandscapeMode() ? mControlContentLandscape : mControlContent);
        initialMainLayoutComponent(mMainLayout);
        detectComponentVisibleByIsLandscapeMode();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_delete, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled. The toolbar's back item returns RESULT_CANCELED,
        // while a successful delete later returns RESULT_OK.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.action_delete:
                showConfirmDialog(R.string.alert_delete_playback_message);
                break;
        }
        return true;
    }

    private void initialCamAndPlaybackManager() {
        // The cast requires the device from the intent to be an MDBaseIpcam; any other device type
        // throws ClassCastException during onCreate.
        MDBaseIpcam cam = (MDBaseIpcam) mDevice;
        mPlaybackManager = cam.getSdPlaybackManager();
        mPlaybackManager.setContext(this);
    }

    private void initialNode() {
        String jsonString = getIntent().getStringExtra(KEY_NODE);
        // On a JSONException only the stack trace is printed and mNode keeps its null value.
        try {
            JSONObject nodeJsonObject = new JSONObject(jsonString);
            mNode = new PlaybackNode(nodeJsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void initialActionBar() {
        setToolbarTitle(mDevice.getDisplayName());
        setToolbarBackEnabled(true);
    }

    private void initialAllContent() {
        mBackgroundContent = findViewById(R.id.playback_default_rotate);
        mMainContent = (FrameLayout) findViewById(R.id.playback_default_rotate_main_content);
        mMainContentLandscape = (FrameLayout) findViewById(R.id.playback_default_rotate_main_content_landscape);
        mControlContent = (FrameLayout) findViewById(R.id.playback_default_rotate_control_content);
        mControlContentLandscape = (FrameLayout) findViewById(R.id.playback_default_rotate_control_content_landscape);
    }

    private void addAllLayoutInContent() {
        // All four containers are emptied first because a view can have only one parent, and
        // addView throws if the main or control view is still inside the other orientation's
        // container.
        mMainContent.removeAllViews();
        mControlContent.removeAllViews();
        mMainContentLandscape.removeAllViews();
        mControlContentLandscape.removeAllViews();

        // Both orientations share mMainLayout but use different control views, mControlLayout in
        // portrait and mControlLayoutLandscape in landscape.
        if (isLandscapeMode()) {
            mMainContentLandscape.addView(mMainLayout);
            mControlContentLandscape.addView(mControlLayoutLandscape);
        } else {
            mMainContent.addView(mMainLayout);
            mControlContent.addView(mControlLayout);
        }
    }

    /**
     * Landscape gives a fullscreen window with no toolbar on a black background. Portrait restores
     * the window flags, the toolbar and a transparent background, and only the containers for the
     * current orientation become visible.
     */
    private void detectComponentVisibleByIsLandscapeMode() {
        if (isLandscapeMode()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        showToolbar(!isLandscapeMode());
        // Must follow addAllLayoutInContent, because it binds only the children the landscape main
        // container holds at that moment; in portrait that container is empty, so nothing is
        // bound.
        setMainContentLandscapeModeClickListener();
        mMainContent.setVisibility(isLandscapeMode() ? View.GONE : View.VISIBLE);
        mControlContent.setVisibility(isLandscapeMode() ? View.GONE : View.VISIBLE);
        mMainContentLandscape.setVisibility(isLandscapeMode() ? View.VISIBLE : View.GONE);
        // Landscape controls start hidden; tapping the main content toggles them
        mControlContentLandscape.setVisibility(View.GONE);
        mBackgroundContent.setBackgroundColor(getResources().getColor
                (isLandscapeMode() ? R.color.black : R.color.transparent));
    }

    private void setMainContentLandscapeModeClickListener() {
        for (int i = 0; i < mMainContentLandscape.getChildCount(); i++) {
            View view = mMainContentLandscape.getChildAt(i);
            view.setOnClickListener(mMainOnClickListener);
        }
    }

    /**
     * Subclasses store their views through these three setters; nothing is attached until
     * addAllLayoutInContent runs.
     */
    protected void setLayoutInMainContent(View layout) {
        mMainLayout = layout;
    }

    protected void setLayoutInControlContent(View layout) {
        mControlLayout = layout;
    }

    protected void setLayoutLandscapeInControlContent(View layout) {
        mControlLayoutLandscape = layout;
    }

    /**
     * Posted to the UI thread so it can be called from any thread; the No button is given no
     * listener.
     */
    private void showConfirmDialog(final int stringId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogUtil.show(CamPlaybackDefaultRotateActivity.this, stringId, R.string.yes,
                        mDoDeleteConfirmListener,
                        R.string.no, null);
            }
        });
    }

    /**
     * The manager takes a list, so the current node is wrapped in a one-element list. The progress
     * dialog stays up until one of the two promise callbacks dismisses it.
     */
    private DialogInterface.OnClickListener mDoDeleteConfirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            showProgressDialog();
            ArrayList<PlaybackNode> nodes = new ArrayList<>();
            nodes.add(mNode);
            mPlaybackManager.deletePlaybackNodes(nodes).done(mDeleteSucceed).fail(mDeleteFailed);
        }
    };

    /**
     * Once the node is deleted, the screen closes with RESULT_OK so the caller learns of the
     * deletion.
     */
    private Promise.Done mDeleteSucceed = new Promise.Done() {
        @Override
        public void onDone(Object result) {
            dismissProgressDialog();
            setResult(RESULT_OK);
            finish();
        }
    };

    /**
     * On failure the screen stays open with mNode unchanged, so the delete can be tried again from
     * the menu.
     */
    private Promise.Fail mDeleteFailed = new Promise.Fail() {
        @Override
        public void onFail(Exception e) {
            dismissProgressDialog();
            showTryAgainAlert();
        }
    };
}
