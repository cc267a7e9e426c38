/*
 * Placeholder fragment that shows a description text over a background image, both given to the
 * constructor and held in fields until onCreateView binds them to the views. The setters change
 * the field and the view at once, so they can only be called after onCreateView has created the
 * views.
 */
package com.obnonor.dch.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;

@SuppressLint("ValidFragment")
public class NoScheduleFragment extends Fragment {

    private String mDescription;
    private int mBackgroundId;
    private TextView mDescriptionTextView;
    private ImageView mBackground;

    /** For the system after a rotation; ScheduleActivity puts its own fragment in place on resume. */
    public NoScheduleFragment() {
        this(null, 0);
    }

    /**
     * Values are only stored here; the views that show them do not exist until onCreateView.
     */
    public NoScheduleFragment(String description, int drawableId) {
        mDescription = description;
        mBackgroundId = drawableId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_no_schedule, container, false);
        mDescriptionTextView = (TextView) view.findViewById(R.id.no_schedule_description);
        mDescriptionTextView.setText(mDescription);

        mBackground = (ImageView) view.findViewById(R.id.no_schedule_background);
        mBackground.setBackgroundResource(mBackgroundId);

        return view;
    }

    public void setDescription(String newDescription) {
        mDescription = newDescription;
        mDescriptionTextView.setText(mDescription);
    }

    public void setBackgroundResource(int newBackgroundId) {
        mBackgroundId = newBackgroundId;
        mBackground.setBackgroundResource(mBackgroundId);
    }

}
