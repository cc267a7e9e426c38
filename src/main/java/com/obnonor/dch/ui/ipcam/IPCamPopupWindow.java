/*
 * Shows a row of option views in a popup centred above an anchor view. Callers tag each child with
 * a type through setViewTag, then hideUnsupportedViews hides children whose tag is not in the
 * given list. show measures the content first, because getXOff and getYOff need its measured size
 * before the popup is laid out.
 */
package com.obnonor.dch.ui.ipcam;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.List;

import org.belderio.utils.ImageUtils;

public class IPCamPopupWindow extends PopupWindow {
	private static final String TAG = IPCamPopupWindow.class.getSimpleName();

	LinearLayout mContentLayout;
	View mAnchor;

	/**
	 * The content view must be a LinearLayout, since it is cast here; the popup wraps its content
	 * in both directions.
	 */
	public IPCamPopupWindow(View contentView, View anchor) {
		super(contentView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mContentLayout = (LinearLayout) contentView;
		mAnchor = anchor;
	}

	/**
	 * Child i gets types.get(i) as its tag, so the list needs at least as many entries as there
	 * are children, or get throws.
	 */
	public void setViewTag(List<?> types) {
		mContentLayout.getChildCount();
		for (int i = 0; i < mContentLayout.getChildCount(); ++i) {
			View child = mContentLayout.getChildAt(i);
			child.setTag(types.get(i));
		}
	}

	/**
	 * A null list changes nothing, and children with no tag keep their visibility, so call
	 * setViewTag first.
	 */
	public void hideUnsupportedViews(List<?> types) {
		if (types != null) {
			for (int i = 0; i < mContentLayout.getChildCount(); ++i) {
				View child = mContentLayout.getChildAt(i);
				Object view_tag = child.getTag();
				if (view_tag != null) {
					child.setVisibility(types.contains(view_tag) ? View.VISIBLE
							: View.GONE);
				}
			}
		}
	}

	/**
	 * Nothing is shown unless the anchor is selected.
	 */
	public void show(Context context) {
		if (mAnchor.isSelected()) {
			mContentLayout.measure(View.MeasureSpec.UNSPECIFIED,
					View.MeasureSpec.UNSPECIFIED);
			showAsDropDown(mAnchor, getXOff(), getYOff(context));
		}
	}

	/**
	 * Centres the popup over the anchor: with content 200 wide and anchor 100 wide, the offset is
	 * (-200+100)/2 = -50.
	 */
	private int getXOff() {
		return (-mContentLayout.getMeasuredWidth() + mAnchor.getWidth()) / 2;
	}

	/**
	 * The anchor's parent must be a LinearLayout, since the parent and the anchor's layout params
	 * are both cast. For example, parent 60, bottom padding 4, bottom margin 6, content 80 and 5dp
	 * = 10px gives 60-4-6+80+10 = 140, returned as -140 to lift the popup.
	 */
	private int getYOff(Context context) {
		LinearLayout anchor_parent = (LinearLayout) mAnchor.getParent();
		LinearLayout.LayoutParams anchor_lp = (LinearLayout.LayoutParams) mAnchor
				.getLayoutParams();
		int yoff = anchor_parent.getHeight() - anchor_parent.getPaddingBottom()
				- anchor_lp.bottomMargin + mContentLayout.getMeasuredHeight()
				+ ImageUtils.dp2px(context, 5);
		return -yoff;
	}

	public void setOnChildClickListener(View.OnClickListener listener) {
		for (int i = 0; i < mContentLayout.getChildCount(); ++i) {
			View child = mContentLayout.getChildAt(i);
			child.setOnClickListener(listener);
		}
	}
}
