/*
 * Lists a lock's user codes by name and adds one footer row after them that shows an "add" section
 * instead. Every row uses the same layout and switches which of its two sections is visible.
 * isFooter lets callers tell the footer apart from a real code.
 */
package com.obnonor.dch.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.device.yalelock.UserCode;

import java.util.ArrayList;

public class UserCodeAdapter extends ArrayAdapter<UserCode>{
	private Context mContext;
	private int mLayoutResourceId;
	private ArrayList<UserCode> mList;
	
	public UserCodeAdapter(Context context, ArrayList<UserCode> list) {
		this(context, R.layout.cell_user_code, list);
	}
	
	public UserCodeAdapter(Context context, int layoutResourceId, ArrayList<UserCode> list) {
        // No list is handed to ArrayAdapter; mList alone drives the count and the items.
        super(context, layoutResourceId);
        mContext = context;
        mLayoutResourceId = layoutResourceId;
        mList = list;
	}
	
	@Override
	public int getCount() {
		// The extra row is the footer: 3 codes give a count of 4, and position 3 is the footer.
		return mList.size() + 1;
	}
	
	@Override
	public UserCode getItem(int position) {
		return (mList != null ? mList.get(position) : null);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// The footer row is always freshly inflated, so only rows for real codes are ever
		// recycled.
		if (row == null || position >= mList.size()){
			LayoutInflater infalInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = infalInflater.inflate(mLayoutResourceId, null);
		}
		
		LinearLayout defaultContent = (LinearLayout)row.findViewById(R.id.user_code_default_content);
		LinearLayout addContent = (LinearLayout)row.findViewById(R.id.user_code_add_content);
		
		if (position == mList.size()) {
			// footer
			defaultContent.setVisibility(View.GONE);
			addContent.setVisibility(View.VISIBLE);
		} else {
			defaultContent.setVisibility(View.VISIBLE);
			addContent.setVisibility(View.GONE);
			TextView nameView = (TextView)row.findViewById(R.id.user_code_name);
			UserCode userCode = mList.get(position);
			String name = userCode.getName();
			nameView.setText(name);
		}
		
		return row;
	}

	public boolean isFooter(int position) {
		// Any position at or past the list's size counts as the footer.
		return position >= mList.size();
	}
}
