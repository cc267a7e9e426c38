package com.obnonor.dch.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import org.belderio.utils.ImageUtils;

/**
 * One grid cell per icon resource, in the order given. The item is the icon's resource id.
 */
public class SelectIconAdapter extends BaseAdapter {
    private final Context mContext;
    private final int[] mIconResIds;

    public SelectIconAdapter(Context context, int[] iconResIds) {
        mContext = context;
        mIconResIds = iconResIds;
    }

    @Override
    public int getCount() {
        return mIconResIds.length;
    }

    @Override
    public Integer getItem(int position) {
        return mIconResIds[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView icon = (ImageView) convertView;
        if (icon == null) {
            icon = new ImageView(mContext);
            icon.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    ImageUtils.dp2px(mContext, 80)));
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            int padding = ImageUtils.dp2px(mContext, 8);
            icon.setPadding(padding, padding, padding, padding);
        }
        icon.setImageResource(mIconResIds[position]);
        return icon;
    }
}
