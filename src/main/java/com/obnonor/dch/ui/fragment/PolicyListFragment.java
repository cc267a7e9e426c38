/*
 * Lists the policies held by MDManager in a swipe-menu list with pull-to-refresh, a footer row for
 * adding a rule, and a trash-can swipe action for removing one. Tapping an online policy opens
 * PolicyDetailActivity with its list position; the footer opens the same activity without a
 * position. Changes come back through EventBus: while started, the fragment refreshes the adapter
 * on each policy-list event, and the list-constructed event also ends a pull-to-refresh. The
 * adapter is created once and kept when the view is rebuilt.
 */
package com.obnonor.dch.ui.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.MDManager;
import com.obnonor.dch.policy.MDPolicy;
import com.obnonor.dch.ui.activity.MainActivity;
import com.obnonor.dch.ui.activity.PolicyDetailActivity;
import com.obnonor.dch.ui.adapter.PolicyAdapter;
import com.obnonor.lib.utils.DialogUtil;
import com.obnonor.lib.utils.LogUtil;
import com.yalantis.pulltorefresh.library.PullToRefreshView;

import de.greenrobot.event.EventBus;

import org.belderio.utils.ImageUtils;

public class PolicyListFragment extends Fragment {
    private static final String TAG = "PolicyListFragment";
    private PolicyAdapter mPolicyAdapter;
    private SwipeMenuListView mPolicyListView;
    private PullToRefreshView mRefreshView;

    /**
     * Both action bar handlers cast the host to MainActivity, so this fragment only works inside
     * that activity.
     */
    private View.OnClickListener mLeftMenuOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((MainActivity) getActivity()).openLeftSide();
        }
    };

    private View.OnClickListener mRightMenuOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((MainActivity) getActivity()).scrollToNextPage();
        }
    };

    private View.OnClickListener mFooterOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Carries no ExtraPolicyIndex extra, unlike the item click path.
            Intent addRule = new Intent(getActivity(), PolicyDetailActivity.class);
            startActivity(addRule);
        }
    };

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // No header views are added, so position indexes the adapter directly. An offline
            // policy is not opened; its row is disabled instead.
            if (mPolicyAdapter.getItem(position).isOnline()) {
                Intent showPolicyIntent = new Intent(getActivity(), PolicyDetailActivity.class);
                showPolicyIntent.putExtra("ExtraPolicyIndex", position);
                startActivity(showPolicyIntent);
            } else {
                view.setEnabled(false);
            }
        }
    };

    /**
     * Gives every row a single 72 dp wide trash-can item, which is index 0 in onMenuItemClick.
     */
    private SwipeMenuCreator mSwipeMenuCreator = new SwipeMenuCreator() {
        @Override
        public void create(SwipeMenu menu) {
            SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity());
            deleteItem.setWidth(ImageUtils.dp2px(getActivity(), 72));
            deleteItem.setBackground(R.drawable.btn_delete_trashcan);
            menu.addMenuItem(deleteItem);
        }
    };

    private SwipeMenuListView.OnMenuItemClickListener mOnMenuItemClickListener = new SwipeMenuListView.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {
            // The policy is removed only when yes is pressed; the no button has a null listener
            // and just dismisses the dialog.
            DialogUtil.show(getActivity(), R.string.remove_policy_title, R.string.remove_policy_sure,
                    R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The position was captured when the menu item was tapped and is
                            // looked up again only when yes is pressed.
                            MDPolicy mdPolicy = mPolicyAdapter.getItem(position);
                            // The list itself is not touched here; it updates when
                            // EventPolicyRemoved reaches onEventMainThread.
                            MDManager.getInstance().removePolicy(mdPolicy);
                        }
                    }, R.string.no, null);
            // Returning false lets the swipe list close the open menu after the tap.
            return false;
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.d(TAG, "Policy list fragment RESUME");

        // The bus is unregistered while the fragment is stopped, so a refresh on resume picks up
        // policy changes whose events were missed, such as edits made in PolicyDetailActivity.
        if (mPolicyAdapter != null) {
            mPolicyAdapter.refresh();
        }
    }

    public void onEventMainThread(MDManager.EventPolicyListConstructed evt) {
        // Ends the spinner that the pull-to-refresh listener started.
        mRefreshView.setRefreshing(false);

        if (mPolicyAdapter != null) {
            mPolicyAdapter.refresh();
        }
    }

    public void onEventMainThread(MDManager.EventPolicyAdded evt) {
        if (mPolicyAdapter != null) {
            mPolicyAdapter.refresh();
        }
    }

    public void onEventMainThread(MDManager.EventPolicyRemoved evt) {
        if (mPolicyAdapter != null) {
            mPolicyAdapter.refresh();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        if (mPolicyAdapter != null) {
            // The adapter lives as long as the fragment, across rebuilt views, so it comes off the
            // bus only when the fragment is destroyed.
            EventBus.getDefault().unregister(mPolicyAdapter);
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        LogUtil.d(TAG, "on CREATE VIEW");
        View layout = inflater.inflate(R.layout.policylist_view, container, false);

        // init actionbar
        ImageView leftSideMenu = (ImageView) layout.findViewById(R.id.img_actionbar_left);
        ImageView rightSideMenu = (ImageView) layout.findViewById(R.id.img_actionbar_right);

        leftSideMenu.setOnClickListener(mLeftMenuOnClickListener);
        rightSideMenu.setOnClickListener(mRightMenuOnClickListener);

        // init refreshview
        mRefreshView = (PullToRefreshView) layout.findViewById(R.id.refresh_view);
        mRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Closes any swipe menu left open, so a stale delete button does not stay on a row
                // while the list reloads.
                if (mPolicyListView.getTouchView() != null) {
                    mPolicyListView.getTouchView().smoothCloseMenu();
                }
                // Completion is signalled by EventPolicyListConstructed, whose handler stops the
                // spinner.
                MDManager.getInstance().refreshAllLists();
            }
        });

        // init adapter
        if (mPolicyAdapter == null) {
            // Kept across view recreation, so the list shows the same adapter after the fragment
            // returns from the back stack.
            mPolicyAdapter = new PolicyAdapter(getActivity());
        }

        // init list view
        mPolicyListView = (SwipeMenuListView) layout.findViewById(R.id.policy_list);

        // init footer
        View addRuleView = inflater.inflate(R.layout.row_footer, null, false);
        // The footer is added before setAdapter, the order that older Android versions require for
        // footers to appear.
        mPolicyListView.addFooterView(addRuleView);
        mPolicyListView.setAdapter(mPolicyAdapter);
        addRuleView.setOnClickListener(mFooterOnClickListener);
        mPolicyListView.setOnItemClickListener(mOnItemClickListener);
        mPolicyListView.setMenuCreator(mSwipeMenuCreator);
        mPolicyListView.setOnMenuItemClickListener(mOnMenuItemClickListener);

        return layout;
    }
}
