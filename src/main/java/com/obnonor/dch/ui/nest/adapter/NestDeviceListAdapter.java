/*
 * Feeds a two-level expandable list in which each group is a NestStructure and its children are
 * that structure's thermostats. Group rows show the structure name and its away mode, with an icon
 * that toggles the mode. Child rows show a thermostat's name and whether it is online. Every group
 * expands itself as its row is built. update swaps in a new list and redraws.
 */
package com.obnonor.dch.ui.nest.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.lib.utils.DialogUtil;
import com.obnonor.nest.NestStructure;
import com.obnonor.nest.NestStructure.AwayMode;
import com.obnonor.nest.NestThermostat;

import java.util.ArrayList;

public class NestDeviceListAdapter extends BaseExpandableListAdapter
{
	/**
	 * Held by reference and may be null. getGroupCount treats null as an empty list, so no
	 * position is ever requested then.
	 */
	private ArrayList<NestStructure> mList;
	private Context mContext;
	
	public NestDeviceListAdapter(Context context, ArrayList<NestStructure> list)
	{
		mContext = context;
		mList = list;
	}
	
	@Override
	public int getGroupCount()
	{
		return mList == null ? 0 : mList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		int count = 0;
		// A structure whose thermostats list is null counts as having zero children.
		NestStructure structure = getGroup(groupPosition);
		if (structure != null)
		{
			ArrayList<NestThermostat> thermostats = structure.thermostats;
			if (thermostats != null)
			{
				count = thermostats.size();
			}
		}
		
		return count;
	}

	@Override
	public NestStructure getGroup(int groupPosition)
	{
		return mList.get(groupPosition);
	}

	/**
	 * Yields null when the group's thermostats list is null. An index out of range still throws.
	 */
	@Override
	public NestThermostat getChild(int groupPosition, int childPosition)
	{
		NestThermostat thermostat = null;
		try
		{
			thermostat = getGroup(groupPosition).thermostats.get(childPosition);
		}
		catch (NullPointerException e)
		{
		}
		
		return thermostat;
	}

	/**
	 * Ids are plain positions, which is why hasStableIds returns false. Child ids repeat across
	 * groups.
	 */
	@Override
	public long getGroupId(int groupPosition)
	{
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		return childPosition;
	}

	@Override
	public boolean hasStableIds()
	{
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, 
			View convertView, ViewGroup parent)
	{
		// The parent is cast to ExpandableListView. Expanding on every build keeps each group
		// open, with no collapsed state.
		ExpandableListView mExpandableListView = (ExpandableListView) parent;    
		mExpandableListView.expandGroup(groupPosition);
		
		final NestStructure structure = getGroup(groupPosition);
		
		final View view;
		// Recycled rows are reused. Visibility, the click listener and the mode display are set
		// again below on each call, so a reused row does not keep its old icon state.
		if (convertView == null)
		{
			view = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.cell_nest_structure, null);
		}
		else
		{
			view = convertView;
		}
		
		final TextView nameView = (TextView) view.findViewById(R.id.nest_structure_name);
		final TextView modeView = (TextView) view.findViewById(R.id.nest_structure_mode);
		final ImageView icon = (ImageView) view.findViewById(R.id.nest_structure_icon);
		
		nameView.setText(structure.name);	
		icon.setVisibility(View.VISIBLE);
		
		icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Going from HOME to AWAY needs confirmation in a dialog. AWAY and AUTO switch to
				// HOME at once. The handler reads the structure's current mode, which a switch
				// below also sets, so a second tap before the next snapshot sees the new mode.
				switch(structure.awayMode)
				{
				  case HOME: {
					  String title = String.format(mContext.getString(R.string.nest_device_list_set_to_away_alert_title),
							  structure.name);
					  DialogUtil.show(mContext, title, R.string.nest_device_list_set_to_away_alert_message,
							  R.string.nest_device_list_return_home, null,
							  R.string.nest_device_list_set_to_away, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// setAwayMode is called and the field is also assigned
									// directly. The row and the next tap therefore agree on the
									// mode before any refreshed data arrives.
									structure.setAwayMode(AwayMode.AWAY);
									structure.awayMode = AwayMode.AWAY;
									icon.setBackgroundResource(R.drawable.nest_switch_away);
									modeView.setText(mContext.getString(R.string.nest_device_list_away));
							}});
				  }
					break;
					
				  case AWAY:
				  case AUTO:
					  structure.setAwayMode(AwayMode.HOME);
					  structure.awayMode = AwayMode.HOME;
					  icon.setBackgroundResource(R.drawable.nest_switch_home);
					  modeView.setText(mContext.getString(R.string.nest_device_list_home));
					  break;

				  default:
					  break;
				}				
			}
		});
		
		// AUTO is displayed as away, the same as AWAY. UNKNOWN hides the toggle icon, so its click
		// handler cannot be reached.
		switch (structure.awayMode)
		{
		  case AWAY:
		  case AUTO:
			  modeView.setText(mContext.getString(R.string.nest_device_list_away));
			  icon.setBackgroundResource(R.drawable.nest_switch_away);
			  break;
			  
		  case HOME:
			  modeView.setText(mContext.getString(R.string.nest_device_list_home));
			  icon.setBackgroundResource(R.drawable.nest_switch_home);
			  break;			  
				
		  case UNKNOWN:
			  icon.setVisibility(View.GONE);
			  break;

		  default:
			  break;
		}		
		
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent)
	{	
		View view;
		if (convertView == null)
		{
			view = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.cell_nest_thermostat, null);
		}
		else
		{
			view = convertView;
		}
		
		// Non-null here, because child rows are only built for positions below getChildrenCount,
		// which counts only a non-null thermostats list.
		NestThermostat thermostat = getChild(groupPosition, childPosition);
		
		TextView name = (TextView) view.findViewById(R.id.nest_thermostat_name);
		TextView state = (TextView) view.findViewById(R.id.nest_thermostat_state);
		ImageView icon = (ImageView) view.findViewById(R.id.nest_thermostat_icon);
		
		name.setText(thermostat.name);
		
		if (thermostat.online)
		{
			state.setVisibility(View.GONE);
			icon.setBackgroundResource(R.drawable.icon_thermostat_on);
		}
		else
		{
			state.setVisibility(View.VISIBLE);
			state.setText(mContext.getString(R.string.offline));
			icon.setBackgroundResource(R.drawable.icon_thermostat_off);
		}
		
		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return true;
	}
	
	/**
	 * Replaces the list reference and triggers a rebuild of every row, so new away modes and
	 * thermostats show.
	 */
	public void update(ArrayList<NestStructure> list)
	{
		mList = list;
		notifyDataSetChanged();
	}
}
