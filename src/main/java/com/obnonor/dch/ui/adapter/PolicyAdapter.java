/*
 * Shows each automation policy as a swipeable row with its name, the notifier device's icon, a
 * chain of reactor icons split by arrows, and an enable toggle. The adapter works from its own
 * snapshot of the manager's policy list, and refresh() replaces that snapshot whole. refresh()
 * runs when a device status event arrives and again after each enable or disable request succeeds
 * or fails. Offline policies are covered by a mask, cannot be toggled and cannot be swiped.
 */
package com.obnonor.dch.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baoyz.swipemenulistview.BaseSwipeListAdapter;
import com.baoyz.swipemenulistview.ContentViewWrapper;
import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.MDManager;
import com.obnonor.dch.device.MDDevice;
import com.obnonor.dch.policy.MDPolicy;
import com.obnonor.dch.policy.MDPolicyNotifier;
import com.obnonor.dch.policy.MDPolicyReactor;
import com.obnonor.dch.ui.activity.BaseToolbarActivity;
import com.obnonor.dch.ui.config.PolicyImageConfig;
import com.obnonor.lib.utils.LogUtil;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.belderio.utils.DeviceIconUtil;
import org.lanlato.utils.Promise;

public class PolicyAdapter extends BaseSwipeListAdapter {
	private static final String TAG = "PolicyAdapter";
	private Context mContext;
	/**
	 * Snapshot from getPolicyListCopy; positions index into it until the next refresh() swaps it.
	 */
	private List<MDPolicy> mPolicyList = null;

	public PolicyAdapter(Context context) {
		mContext = context;
		mPolicyList = MDManager.getInstance().getPolicyListCopy();
		// Registering makes EventBus deliver device status events to onEventMainThread, which
		// EventBus's naming convention runs on the UI thread.
		EventBus.getDefault().register(this);
	}

	/**
	 * Any device's status change reloads the snapshot and redraws every row, whichever device it
	 * was.
	 */
	public void onEventMainThread(MDDevice.EventStatusChanged event) {
		LogUtil.e("PolicyAdapter Device \"" + event.device + "\" status: " + event.status);
		refresh();
	}

	@Override
	public int getCount() {
		return mPolicyList.size();
	}

	@Override
	public MDPolicy getItem(int position) {
		return mPolicyList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	class ViewHolder {
		TextView title;
		ImageView toggleButton;
		ImageView notifierIcon;
		LinearLayout dynamicIconsLayout;
		View mask;

		public ViewHolder(View view) {
			title = (TextView) view.findViewById(R.id.txt_title);
			notifierIcon = (ImageView) view.findViewById(R.id.img_notifier).findViewById(R.id.img_icon);
			dynamicIconsLayout = (LinearLayout) view.findViewById(R.id.linearlayout_dynamic);
			toggleButton = (ImageView) view.findViewById(R.id.imgIconStatus);
			mask = view.findViewById(R.id.img_mask);
		}
	}

	@Override
	public ContentViewWrapper getViewAndReusable(final int position, View convertView, ViewGroup parent) {
		// Stays true only when a recycled convertView is reused; a freshly inflated row reports
		// false through ContentViewWrapper.
		boolean reUsable = true;
		View row = convertView;
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.policylist_row, null);
			reUsable = false;
		}

		// A new holder is built on every bind by looking the views up again, rather than being
		// cached on the row.
		final ViewHolder holder = new ViewHolder(row);
		final MDPolicy policy = getItem(position);

		holder.title.setText(policy.getName());
		MDPolicyNotifier notifier = policy.getNotifier();
		DeviceIconUtil.setIconView(mContext, notifier.getBaseDevice(), holder.notifierIcon, true);

		// Cleared first because a recycled row still holds the icons of the policy it showed
		// before.
		holder.dynamicIconsLayout.removeAllViews();
		for (int i = 0; i < policy.getReactorList().size(); i++) {
			MDPolicyReactor reactor = policy.getReactor(i);
			// The first reactor always gets an arrow before it, and a later one gets an arrow only
			// when its delay is larger than the previous reactor's. Reactors with equal delay
			// therefore sit side by side: delays 0, 0, 5 give arrow, icon, icon, arrow, icon.
			if (i == 0) {
				addArrow(holder.dynamicIconsLayout);
			} else {
				MDPolicyReactor lastReactor = policy.getReactor(i - 1);
				if (reactor.getDelay() > lastReactor.getDelay()) {
					addArrow(holder.dynamicIconsLayout);
				}
			}
			addReactor(holder.dynamicIconsLayout, reactor);
		}

		holder.toggleButton.setSelected(policy.isEnabled());
		if (policy.isOnline()) {
			holder.mask.setVisibility(View.GONE);
			// The click handler fetches the policy again at click time instead of using the one
			// bound here.
			holder.toggleButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removing the listener first means further taps can't send a second request
					// before refresh() rebinds the row with the new state.
					holder.toggleButton.setOnClickListener(null);
					MDPolicy policy = getItem(position);
					setPolicyEnable(policy, !policy.isEnabled());
				}
			});
		} else {
			holder.mask.setVisibility(View.VISIBLE);
			// Must be cleared, since a recycled row may still carry the listener of an online
			// policy.
			holder.toggleButton.setOnClickListener(null);
		}

		return new ContentViewWrapper(row, reUsable);
	}

	public void refresh() {
		mPolicyList = MDManager.getInstance().getPolicyListCopy();
		notifyDataSetChanged();
	}

	private void addArrow(LinearLayout layout) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.cell_policylist_arrow, null);
		layout.addView(v);
	}

	private void addReactor(LinearLayout layout, MDPolicyReactor reactor) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.cell_policylist_icon, null);
		ImageView icon = (ImageView)v.findViewById(R.id.img_icon);
		// Editable reactors show the icon of their own device.
		if (reactor.canEdit()) {
			DeviceIconUtil.setIconView(mContext, reactor.getBaseDevice(), icon, true);
		}
		else {
			// non-editable reactors use a fixed policy icon
			int iconRes = PolicyImageConfig.getRectIconResId(reactor.getId());
			icon.setImageResource(iconRes);
		}
		layout.addView(v);
	}

	@Override
	public boolean isItemSwipable(int position) {
		return getItem(position).isOnline();
	}

	/**
	 * setEnabled returns a promise, and both outcomes refresh so the toggle matches the manager's
	 * list. On failure the retry alert needs mContext to be a BaseToolbarActivity, or the cast
	 * throws.
	 */
	private void setPolicyEnable(MDPolicy policy, boolean enable) {
		policy.setEnabled(enable).done(new Promise.Done<Boolean>() {
			@Override
			public void onDone(Boolean result) {
				refresh();
			}
		}).fail(new Promise.Fail() {
			@Override
			public void onFail(Exception e) {
				refresh();
				(((BaseToolbarActivity)mContext)).showTryAgainAlert();
			}
		});
	}
}
