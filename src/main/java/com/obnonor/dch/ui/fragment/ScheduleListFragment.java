/*
 * Shows a description line and a swipeable schedule list whose rows come from an adapter handed in
 * by the caller. onCreateView inflates the layout and then sets up the description and the list.
 * The description string is turned into a SpannableString by a helper that also receives the text
 * size. Each row gets a swipe menu with a single delete item, and updateListView redraws the rows
 * after the caller changes the adapter's data.
 */
package com.obnonor.dch.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baoyz.swipemenulistview.BaseSwipeListAdapter;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.drarano.mydlinkmyhome.R;

import org.belderio.utils.ImageUtils;
import org.cylatro.utils.ChangeSubStringUtil;

/**
 * Silences the lint check against a fragment constructor with an argument; the adapter lives only
 * in a field, so it is not rebuilt when the system recreates the fragment.
 */
@SuppressLint("ValidFragment")
public class ScheduleListFragment extends Fragment
{
	/**
	 * Owned and filled by the caller; this fragment only displays it and asks it to refresh.
	 */
	private final BaseSwipeListAdapter mAdapter;

	private TextView mDescriptionTextView;
	private SwipeMenuListView mScheduleListView;

	/** For the system after a rotation; ScheduleActivity puts its own fragment in place on resume. */
	public ScheduleListFragment()
	{
		this(null);
	}

	public ScheduleListFragment(BaseSwipeListAdapter adapter)
	{
		mAdapter = adapter;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View layout = inflater.inflate(R.layout.fragment_default_schedule_list, container, false);
		initialDescriptionTextView(layout);
		initialScheduleListView(layout);
		return layout;
	}

	private void initialDescriptionTextView(View layout)
	{
		mDescriptionTextView = (TextView) layout.findViewById(R.id.schedule_list_description);
		String originalDescription = getString(R.string.schedule_list_description);
		// The view's current text size in pixels goes to the helper along with the raw string, and
		// its result replaces the text.
		SpannableString changedDescription = ChangeSubStringUtil.getNewSubStringToDrawable(getActivity(), mDescriptionTextView.getTextSize(), originalDescription);
		mDescriptionTextView.setText(changedDescription);
	}

	private void initialScheduleListView(View layout)
	{
		mScheduleListView = (SwipeMenuListView) layout.findViewById(R.id.schedule_list_view);

		mScheduleListView.setAdapter(mAdapter);
		// The creator is called for each row's menu and adds exactly one item, the delete button.
		SwipeMenuCreator creator = new SwipeMenuCreator()
		{
			@Override
			public void create(SwipeMenu menu)
			{
				SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity());
				// 72 dp is converted to pixels for the current screen density, so the button width
				// matches across devices.
				deleteItem.setWidth(ImageUtils.dp2px(getActivity(), 72));
				deleteItem.setBackground(R.drawable.btn_delete_trashcan);
				menu.addMenuItem(deleteItem);
			}
		};
		mScheduleListView.setMenuCreator(creator);
	}

	public void updateListView()
	{
		// Makes the list view query the adapter again, so rows reflect whatever the caller
		// changed.
		mAdapter.notifyDataSetChanged();
	}
}
