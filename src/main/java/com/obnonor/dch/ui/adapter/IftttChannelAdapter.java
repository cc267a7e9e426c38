/*
 * Lists IFTTT channels, each row showing the channel's image and name, and reuses rows through a
 * ViewHolder kept in the row's tag.
 */
package com.obnonor.dch.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.ifttt.IFTTTChannel;

import java.util.ArrayList;

public class IftttChannelAdapter extends BaseAdapter {

    static class ViewHolder {
        ImageView image;
        TextView title;
    }

    /**
     * The constructor replaces this empty list with the caller's list and keeps that reference, so
     * the caller's changes show after notifyDataSetChanged.
     */
    private ArrayList<IFTTTChannel> mIftttChannels = new ArrayList<IFTTTChannel>() ;
    private Context mContext;

    public IftttChannelAdapter(Context context, ArrayList<IFTTTChannel> channelsList) {
        mContext = context;
        mIftttChannels = channelsList;
    }

    @Override
    public int getCount() {
        return mIftttChannels.size();
    }

    @Override
    public IFTTTChannel getItem(int position) {
        return mIftttChannels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0.
        return 0;
    }

    @SuppressWarnings("null")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;

        if (row == null) {
            row = View.inflate(mContext, R.layout.cell_ifttt_channel, null);

            holder = new ViewHolder();
            holder.image = (ImageView) row.findViewById(R.id.ifttt_channel_image);
            holder.title = (TextView) row.findViewById(R.id.ifttt_channel_title);

            row.setTag(holder);
        } else {
            // A recycled row was inflated by this method, so its tag holds the ViewHolder and no
            // findViewById lookup is repeated.
            holder = (ViewHolder) row.getTag();
        }

        IFTTTChannel channel = getItem(position);

        holder.image.setImageResource(channel.getImageId());
        holder.title.setText(channel.getName());

        return row;
    }

}
