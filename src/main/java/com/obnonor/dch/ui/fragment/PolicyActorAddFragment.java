/*
 * Tile for adding a trigger or responder to a policy, built for one role given to its constructor.
 * Tapping the icon opens PolicySelectActorActivity with that role; for the Reactor role it also
 * sends the host PolicyDetailActivity's current reactors as a JSON array string. The request is
 * started from the host activity, so the result with REQUEST_SELECT_ACTOR arrives in that activity
 * rather than in this fragment. setActive switches the icon, its clickability and the title
 * colour, and needs the view already created.
 */
package com.obnonor.dch.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.device.MDModule;
import com.obnonor.dch.policy.MDPolicy;
import com.obnonor.dch.policy.MDPolicyReactor;
import com.obnonor.dch.ui.activity.PolicyDetailActivity;
import com.obnonor.dch.ui.activity.PolicySelectActorActivity;

import java.util.List;

import org.json.JSONArray;

@SuppressLint("ValidFragment")
public class PolicyActorAddFragment extends Fragment {
	public static final String TAG = "PolicyActorAddFragment";
	public static final int REQUEST_SELECT_ACTOR = 601;
	
	private RelativeLayout mLayout;
	private ImageView iconView;
	private TextView textView;
	
	private MDModule.Role mRole;

	public PolicyActorAddFragment(MDModule.Role role) {
		mRole = role;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState){
		// Inflated without a parent, so the layout is not attached to the container here.
		mLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_policy_actor_add, null);
		iconView = (ImageView) mLayout.findViewById(R.id.img_actor_icon);
		textView = (TextView)  mLayout.findViewById(R.id.txt_title);
		
		iconView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Start activity to select actor
				Intent intent = new Intent(getActivity(), PolicySelectActorActivity.class);
				intent.putExtra("ExtraRole", mRole);
				if (mRole == MDModule.Role.Reactor) {
					// The Reactor role needs the host to be a PolicyDetailActivity, since the host
					// is cast to that class to reach its policy.
					MDPolicy policy = ((PolicyDetailActivity)getActivity()).getPolicy();
					List<MDPolicyReactor> reactors = policy.getReactorList();
					JSONArray reactorJsonArray = new JSONArray();
					for(MDPolicyReactor advancedReactor:reactors){
						reactorJsonArray.put(advancedReactor.toJson());
					}
					// Sent as a string because the reactors were serialised one by one with toJson
					// into a JSONArray.
					intent.putExtra("ExtraReactors", reactorJsonArray.toString());
				}
				getActivity().startActivityForResult(intent, REQUEST_SELECT_ACTOR);
			}
		});
		
		// Roles other than Notifier and Reactor keep a null title.
		String titleString = null;
		if(mRole == MDModule.Role.Notifier) {
			titleString = getResources().getString(R.string.click_select_trigger);
		}else if(mRole == MDModule.Role.Reactor) {
			titleString = getResources().getString(R.string.click_select_responder);
		}
		textView.setText(titleString);
		
		return mLayout;
	}
	
	public void setActive(Boolean active){
		if(active){
			iconView.setImageResource(R.drawable.policy_add_item_active);
			// Clickability follows the active state, so an inactive tile does not open the
			// selection screen.
			iconView.setClickable(true);
			textView.setTextColor(getResources().getColor(R.color.list_text_detail));
		}else{
			iconView.setImageResource(R.drawable.policy_add_item_inactive);
			iconView.setClickable(false);
			textView.setTextColor(getResources().getColor(R.color.policy_inactive_text));
		}
	}
	
}
