/*
 * Shows the user's groups as a grid with a footer cell for adding a group, and lets the list be
 * reordered by dragging. MDManager events arriving through EventBus refresh the adapter while the
 * fragment is between onStart and onStop, and pull-to-refresh asks MDManager to reload all lists.
 * A long press copies the adapter's mGroupList into mFakeList and enters edit mode, each drag
 * reorders only that copy, and a drop makes the copy the real list. Done leaves edit mode, turns
 * pull-to-refresh back on and calls the adapter's saveChanged.
 */
package com.obnonor.dch.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.MDManager;
import com.obnonor.dch.group.MDGroup;
import com.obnonor.dch.ui.activity.GroupDetailActivity;
import com.obnonor.dch.ui.activity.MainActivity;
import com.obnonor.dch.ui.adapter.GroupAdapter;
import com.obnonor.lib.utils.DialogUtil;
import com.obnonor.lib.utils.LogUtil;
import com.yalantis.pulltorefresh.library.PullToRefreshView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class GroupListFragment extends Fragment {
    private final static String TAG = "GroupListFragment";

    private GroupAdapter mGroupAdapter;
    private GridView mGroupGridView;
    private PullToRefreshView mRefreshView;
    private ImageView mRightSideMenu;
    private View mRightDone;

    /**
     * Pixel distance of each auto-scroll step while an item is dragged near the top or bottom edge
     * of the grid.
     */
    private final int mGroupMoveSpeed = 50;
    /**
     * Last grid position the drag pointer was over; it stays -1 until the pointer first lands on
     * an item.
     */
    private int mTempPosition = -1;

    public void onEventMainThread(MDManager.EventGroupListConstructed evt) {
        // Skipped in edit mode so a rebuilt list does not replace the order being edited; the
        // spinner still stops either way.
        if (mGroupAdapter != null && mGroupAdapter.isEditMode() == false) {
            mGroupAdapter.refresh();
        }

        mRefreshView.setRefreshing(false);
    }

    /**
     * Unlike the constructed and removed events, an added group refreshes the adapter even in edit
     * mode.
     */
    public void onEventMainThread(MDManager.EventGroupAdded evt) {
        if (mGroupAdapter != null) {
            mGroupAdapter.refresh();
        }
    }

    /**
     * Same edit-mode guard as for a rebuilt list.
     */
    public void onEventMainThread(MDManager.EventGroupRemoved evt) {
        if (mGroupAdapter != null && mGroupAdapter.isEditMode() == false) {
            mGroupAdapter.refresh();
        }
    }

    public void onEventMainThread(MDManager.EventGroupListChanged evt) {
        if (mGroupAdapter != null) {
            mGroupAdapter.refresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        LogUtil.d(TAG, "Group list fragment RESUME");

        // Null only before the first onCreateView, because the adapter is created there.
        if (mGroupAdapter != null) {
            mGroupAdapter.refresh();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Register EventBus
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Unregister EventBus
        EventBus.getDefault().unregister(this);
    }

    // OnCreateView preparation
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        LogUtil.d(TAG, "on CREATE VIEW");

        // Layout is inflated here
        View layout = inflater.inflate(R.layout.grouplist_view, container,
                false);

        ImageView leftSideMenu = (ImageView) layout.findViewById(R.id.img_actionbar_left);
        mRightSideMenu = (ImageView) layout.findViewById(R.id.img_actionbar_right);
        mRightDone = layout.findViewById(R.id.main_fake_action_txt_done);
        leftSideMenu.setOnClickListener(mLeftMenuOnClickListener);
        mRightSideMenu.setOnClickListener(mRightMenuOnClickListener);
        mRightDone.setOnClickListener(mRightDoneOnClickListener);
        // Done shows only in edit mode; updateFakeActionButton swaps it with the side menu button.
        mRightDone.setVisibility(View.GONE);

        // Set PullToRefreshView
        mRefreshView = (PullToRefreshView) layout.findViewById(R.id.refresh_view);
        mRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                MDManager.getInstance().refreshAllLists();
            }
        });

        // Set GridView and its adapter
        if (mGroupAdapter == null) {
            mGroupAdapter = new GroupAdapter(getActivity(),
                    R.layout.cell_group_cover);
        }
        mGroupGridView = (GridView) layout.findViewById(R.id.grid_group_view);
        mGroupGridView.setAdapter(mGroupAdapter);

        mGroupGridView.setOnItemClickListener(mOnItemClickListener);
        mGroupGridView.setOnItemLongClickListener(mOnItemLongClickListener);
        mGroupGridView.setOnDragListener(mOnDragListener);

        return layout;
    }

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

    private View.OnClickListener mRightDoneOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            updateFakeActionButton(false);
            mRefreshView.setEnabled(true); // enable pull-to-refresh
            mGroupAdapter.saveChanged();
        }
    };

    // Toggle between the side menu button and the Done button
    private void updateFakeActionButton(boolean isEdit) {
        if (isEdit) {
            mRightSideMenu.setVisibility(View.GONE);
            mRightDone.setVisibility(View.VISIBLE);
        } else {
            mRightSideMenu.setVisibility(View.VISIBLE);
            mRightDone.setVisibility(View.GONE);
        }
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // Taps are ignored in edit mode so a drag cannot also open a detail screen.
            if (!mGroupAdapter.isEditMode()) {
                Intent intent = new Intent(getActivity(), GroupDetailActivity.class);

                if (mGroupAdapter.isFooter(position)) {
                    // getCount includes the footer cell, so a count of MAX_GROUP_NUMBER + 1 means
                    // the limit is reached and no new group is started.
                    if (mGroupAdapter.getCount() - 1 == GroupAdapter.MAX_GROUP_NUMBER) {
                        DialogUtil.alert(getActivity(), R.string.group_limit_error_msg, R.string.ok);
                        return;
                    }
                    // -1 tells GroupDetailActivity to create a new group rather than open an
                    // existing one.
                    intent.putExtra("ExtraGroupId", -1);
                } else {
                    intent.putExtra("ExtraGroupId", mGroupAdapter.getItem(position).getId());
                }
                startActivity(intent);
            }
        }
    };

    private AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if (mGroupAdapter.isEditMode()) {
                // Bounds come from mFakeList, the copy being reordered, which excludes the footer,
                // so the footer cannot be dragged.
                if (position < 0 || position >= mGroupAdapter.mFakeList.size()) {
                    return false;
                }
                //Store the view to startDrag
                final View touchView = getViewByPosition(position, mGroupGridView);
                mGroupAdapter.mTempGroup = mGroupAdapter.getItem(position);
                // The dragged group travels as the drag's local state, and mTempGroup lets the
                // drag listener find it again in mFakeList.
                touchView.startDrag(null, new View.DragShadowBuilder(touchView), mGroupAdapter.mTempGroup, position);

                mGroupAdapter.mIsDragging = true;
                mGroupAdapter.notifyDataSetChanged();
            } else {
                if (mGroupAdapter.isFooter(position)) {
                    // A long press on the footer is consumed without entering edit mode.
                    return true;
                } else {
                    // A fresh copy, so drags reorder mFakeList while mGroupList keeps the old
                    // order until a drop.
                    mGroupAdapter.mFakeList = new ArrayList<MDGroup>();
                    for (MDGroup g : mGroupAdapter.mGroupList) {
                        mGroupAdapter.mFakeList.add(g);
                    }
                    updateFakeActionButton(true); // Display Done button
                    mGroupAdapter.setEditMode(true); // Group list in edit mode
                    mRefreshView.setEnabled(false); // disable pull-to-refresh
                }
            }

            return false;
        }
    };

    // Return the view of the GridView in that position
    public View getViewByPosition(int pos, GridView listView) {
        // Visible items are existing children indexed from the first visible position; for example
        // with first visible 4, position 6 is child 2.
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = listView.getLastVisiblePosition();

        if (pos < firstListItemPosition || pos > lastListItemPosition ) {
            // An off-screen position has no child, so a new view is built from the adapter to draw
            // the drag shadow.
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    private View.OnDragListener mOnDragListener = new View.OnDragListener() {
        @Override
        public boolean onDrag(View v, DragEvent event) {
            final int action = event.getAction(); // Detect event action

            switch (action) {
                case DragEvent.ACTION_DRAG_ENTERED:
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    break;
                case DragEvent.ACTION_DROP:
                    // Copy the fake list to the real list
                    mGroupAdapter.mGroupList = mGroupAdapter.mFakeList;
                    mGroupAdapter.notifyDataSetChanged();
                    break;
                case DragEvent.ACTION_DRAG_LOCATION:
                    // pointToPosition gives -1 when the pointer is over no item.
                    final int itemPosition = mGroupGridView.pointToPosition((int) (event.getX()), (int) (event.getY()));

                    if (itemPosition < 0 || itemPosition >= mGroupAdapter.mFakeList.size()) {
                        // Do nothing
                    } else {
                        // Moves the dragged group to the hovered index; with [A, B, C, D] and A
                        // hovered over index 2, removing gives [B, C, D] and inserting gives [B,
                        // C, A, D].
                        mGroupAdapter.mFakeList.remove(mGroupAdapter.mTempGroup);
                        mGroupAdapter.mFakeList.add(itemPosition, mGroupAdapter.mTempGroup);
                        mGroupAdapter.notifyDataSetChanged();
                    }

                    // Keeps the last valid position so auto-scroll carries on while the pointer
                    // crosses gaps between cells.
                    if (itemPosition >= 0) {
                        mTempPosition = itemPosition;
                    }

                    autoScrollGridView(mGroupGridView, mTempPosition);
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    mGroupAdapter.mIsDragging = false;
                    mGroupAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
            // Returning true for every event, including the start, keeps the grid receiving the
            // rest of the drag events.
            return true;
        }
    };

    private void autoScrollGridView(GridView gridView, int itemPosition) {
        // Get the position of the first and last visible item
        final int lastPosition = gridView.getLastVisiblePosition();
        final int firstPosition = gridView.getFirstVisiblePosition();

        // Within two positions of either visible edge the grid scrolls 50 pixels that way over 10
        // ms; for example with positions 10 to 21 visible, position 12 scrolls up and 19 scrolls
        // down.
        if (itemPosition - firstPosition <= 2) {
            gridView.smoothScrollBy(-mGroupMoveSpeed, 10);
        } else if (lastPosition - itemPosition <= 2) {
            gridView.smoothScrollBy(mGroupMoveSpeed, 10);
        }
    }
}
