/*
 * Shows a row of snapshot thumbnails and keeps one of them highlighted. createPicturesByBitmaps
 * inflates one cell per bitmap and adds it through the overridden addView, which wires the shared
 * click listener and highlights the first cell. A tap then highlights the tapped cell and reports
 * its index to the inherited listener.
 */
package com.obnonor.dch.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.drarano.mydlinkmyhome.R;

import org.belderio.utils.ImageUtils;

/**
 * 
 * Row of snapshot thumbnails; the tapped one is shown as selected
 * 
 */

public class CamPlaybackSnapshotPictureLayout extends CircleButtonLayout{

	public CamPlaybackSnapshotPictureLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The child's position is the reported index, so it matches the bitmap order as long as every
	 * child came from createPicturesByBitmaps.
	 */
	private OnClickListener mItemClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int index = indexOfChild(v);
			selectPicture(index);
			mListener.onToggled(index);
		}
	};

	@Override
	public void addView(View v) {
		super.addView(v);

		int index = indexOfChild(v);
		
		v.setOnClickListener(mItemClickListener);
		
		//Select First to be default.
		if (index == 0) selectPicture(0);
	}
	
	/**
	 * Precondition: every child contains the cover view. The chosen cover gets the selected
	 * drawable and all others a plain gray background.
	 */
	public void selectPicture(int index) {
		for (int i=0; i<getChildCount(); i++) {
			View cover = getChildAt(i).findViewById(R.id.cam_playback_snapshot_little_picture_cover);
			if (index == i) {
				cover.setBackgroundResource(R.drawable.cam_snapshot_little_picture_selected);
			}
			else {
				cover.setBackgroundColor(getResources().getColor(R.color.gray_cam_snapshot_little_picture_cover));
			}
		}
	}
	
	/**
	 * Appends to any cells already present; nothing is cleared first.
	 */
	public void createPicturesByBitmaps(Bitmap[] bitmapArray, boolean landscapeMode) {
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (Bitmap bitmap : bitmapArray) {
			addViewInLittlePictureLayout(inflater, bitmap, landscapeMode);
		}
	}
	
	private void addViewInLittlePictureLayout(LayoutInflater inflater, Bitmap bitmap, boolean landscapeMode) {
		View layout = inflater.inflate(R.layout.cell_cam_playback_snapshot_little_picture, null);
		// Cells are 56 by 42 dp. In landscape they keep that width with a 4 dp right gap; in
		// portrait, weight 1 lets them share the row width with no gap.
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ImageUtils.dp2px(getContext(), 56), ImageUtils.dp2px(getContext(), 42), landscapeMode ? 0f : 1f);
		int margin = ImageUtils.dp2px(getContext(), landscapeMode ? 4 : 0);
		param.setMargins(0, 0, margin, 0);
		layout.setLayoutParams(param);
		ImageView little_picture = (ImageView)layout.findViewById(R.id.cam_playback_snapshot_little_picture);
		little_picture.setImageBitmap(bitmap);
		
		addView(layout);
	}
}
