/*
 * Backs a grid of groups with one extra trailing cell. Outside edit mode it shows a copy of the
 * manager's group list plus an add-group footer. In edit mode it shows mFakeList plus an invisible
 * slot, so the caller must set mFakeList before turning edit mode on. A registered observer
 * reloads the copy on every data-set change. Delete buttons remove a group through the manager and
 * then from mFakeList, and saveChanged sends mFakeList's order to the manager and leaves edit
 * mode.
 */
package com.obnonor.dch.ui.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.MDManager;
import com.obnonor.dch.group.MDGroup;
import com.obnonor.dch.ui.activity.BaseActivity;
import com.obnonor.dch.ui.activity.BaseToolbarActivity;
import com.obnonor.dch.ui.config.GroupImageConfig;
import com.obnonor.lib.utils.LogUtil;

import java.util.List;

import org.belderio.utils.DeviceIconUtil;
import org.lanlato.utils.Promise;

public class GroupAdapter extends ArrayAdapter<MDGroup>{

    private static final String TAG = "GroupAdapter";
    /**
     * Copy of the manager's groups shown outside edit mode, replaced on every data-set change.
     */
    public List<MDGroup> mGroupList;
    /**
     * Working list for edit mode; deletes act on it and saveChanged submits its order. It is never
     * assigned in this class, so it must be set before edit mode is turned on.
     */
    public List<MDGroup> mFakeList;
    /**
     * While mIsDragging is true, the cell whose group equals mTempGroup is drawn invisible,
     * leaving an empty slot for the group being dragged.
     */
    public MDGroup mTempGroup;
    public boolean mIsDragging = false;

    private Context mContext;
    private int layoutResourceId;
    private Boolean mEditMode = false;
    public static int MAX_GROUP_NUMBER = 10;

    public GroupAdapter(Context context, int layoutResourceId){
        super(context, layoutResourceId);

        this.mContext = context;
        this.layoutResourceId = layoutResourceId;
        mGroupList = MDManager.getInstance().getGroupListCopy();

        // Every notifyDataSetChanged, including those from setEditMode, refresh and deletes,
        // reloads mGroupList before the views are rebuilt.
        registerDataSetObserver(new DataSetObserver() {

            @Override 
            public void onChanged() {
                mGroupList = MDManager.getInstance().getGroupListCopy();
                super.onChanged();
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();
            }

        });
    }

    @Override
    public int getCount(){
        // The +1 is the trailing cell: the add-group footer normally, an invisible slot in edit
        // mode. For example, 3 groups give a count of 4, with position 3 as the trailing cell.
        if(mEditMode){
            return mFakeList.size() + 1;    
        } else {
            return mGroupList.size() + 1;    
        }
    }

    @Override
    public MDGroup getItem(int position) {
        if(mEditMode){
            return mFakeList.get(position);    
        } else {
            return mGroupList.get(position); 
        }
    }

    @Override
    public long getItemId(int position){
        return position;
    }

    @Override public View getView(final int position, View convertView, ViewGroup parent){
        View row = convertView;
        // Rows at or past the size of mGroupList are always inflated fresh; this check uses
        // mGroupList even in edit mode.
        if((row == null) || (position >= mGroupList.size())){
            LayoutInflater infalInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = infalInflater.inflate(layoutResourceId, null);
        } 
        // A new holder is built on every call, so the child lookups are repeated each time.
        ViewHolder holder = new ViewHolder();
        holder.txtTitle = (TextView)row.findViewById(R.id.item_text);
        holder.imageItem = (ImageView)row.findViewById(R.id.item_image);
        holder.deleteBtn = (ImageView)row.findViewById(R.id.imageview_delete);

        // Visibility is reset first because a recycled row may have been hidden as the drag slot
        // or the edit-mode spacer.
        row.setVisibility(View.VISIBLE);
        if (mEditMode) {
            if(position < mFakeList.size()){
                setupCell(holder, getItem(position));    
                if(mIsDragging && mTempGroup.equals(getItem(position))){
                    row.setVisibility(View.INVISIBLE);
                }
            } else {
                row.setVisibility(View.INVISIBLE);
            }
        } else {
            if(position < mGroupList.size()){
                setupCell(holder, getItem(position));
            } else {
                setupFooter(holder);
            }
            
        }
        return row;
    }

    public void setEditMode(Boolean isEditable){
        this.mEditMode = isEditable;
        notifyDataSetChanged();
    }
    
    public Boolean isEditMode() {
        return mEditMode;
    }

    public void refresh() {
        mGroupList = MDManager.getInstance().getGroupListCopy();
        notifyDataSetChanged();
    }

    private void setupCell(ViewHolder holder, final MDGroup group) {
        if(mEditMode){
            holder.deleteBtn.setVisibility(View.VISIBLE);
            holder.deleteBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The group is removed from the manager first; only on success is it dropped
                    // from mFakeList and the grid redrawn, so on failure the cell stays.
                    MDManager.getInstance().removeGroup(group).done(new Promise.Done<Boolean>() {
                        @Override
                        public void onDone(Boolean result) {
                            mFakeList.remove(group);
                            notifyDataSetChanged();
                        }
                    });
                }
            }
            );
        } else {
            holder.deleteBtn.setVisibility(View.INVISIBLE);
        }
        holder.txtTitle.setText(group.getName());
        holder.txtTitle.setTextColor(mContext.getResources().getColor(R.color.white));
        LogUtil.i(TAG, "Group Name: " + group.getName());

        MDGroup.Decor decor = group.getDecor();
        MDGroup.Decor.ImageSource imgSource = decor.imgSource;
        String imgValueString = decor.imgValue;
        LogUtil.d(TAG, "imgSource:" + imgSource);
        LogUtil.d(TAG, "imgValue:" + imgValueString);
        // A URL cover loads the photo when the string is a valid URL, otherwise the default cover,
        // and gives the title a cover background colour. Any other source treats imgValue as an
        // icon id, falls back to the default cover for an unknown id, and makes the title
        // background transparent.
        switch (imgSource) {        
        case URL:
            if(URLUtil.isValidUrl(imgValueString)){
                DeviceIconUtil.loadPhotoFromUrl(mContext, holder.imageItem, imgValueString, ImageView.ScaleType.CENTER_CROP);
            } else{
                holder.imageItem.setImageResource(R.drawable.group_cover_default);
            }

            int bgColor = mContext.getResources().getColor(R.color.text_bg_group_cover);
            holder.txtTitle.setBackgroundColor(bgColor);
            break;
        default:
            GroupImageConfig.GroupIcon groupIcon = GroupImageConfig.GroupIcon.fromId(imgValueString);
            LogUtil.d(TAG, "mGroupIcon: " + groupIcon);
            if(groupIcon != null){
                int iconResId = GroupImageConfig.getCoverIconResId(groupIcon);
                holder.imageItem.setImageResource(iconResId);
            } else{
                holder.imageItem.setImageResource(R.drawable.group_cover_default);
            }

            bgColor = mContext.getResources().getColor(R.color.transparent);
            holder.txtTitle.setBackgroundColor(bgColor);
            break;
        }
    }

    /**
     * Footer cell: add-group text in its own colour, transparent title background, new-group image
     * and no delete button.
     */
    private void setupFooter(ViewHolder holder){
        holder.deleteBtn.setVisibility(View.INVISIBLE);
        holder.txtTitle.setText(R.string.add_new_group);
        holder.txtTitle.setTextColor(mContext.getResources().getColor(R.color.text_group_new));
        holder.txtTitle.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
        holder.imageItem.setImageResource(R.drawable.group_cover_new);
    }

    /**
     * Checked against mGroupList even in edit mode. With 3 groups, position 3 and above count as
     * footer.
     */
    public boolean isFooter(int position){
        return position >= mGroupList.size();
    }

    /**
     * Shows progress while the manager saves mFakeList's order, and dismisses it on success;
     * failures go to the activity's DefaultFail. Edit mode ends at once without waiting for the
     * save, and that notify reloads mGroupList through the observer.
     */
    public void saveChanged(){
        ((BaseToolbarActivity)mContext).showProgressDialog();
        MDManager.getInstance().sortGroup(mFakeList).done(new Promise.Done<Boolean>() {
            @Override
            public void onDone(Boolean result) {
                ((BaseToolbarActivity)mContext).dismissProgressDialog();
            }
        }).fail(((BaseActivity)mContext).new DefaultFail("GroupAdapter sortGroup", true ));
        setEditMode(false);
    }

    static class ViewHolder{
        TextView txtTitle;
        ImageView imageItem;
        ImageView deleteBtn;
    }
}
