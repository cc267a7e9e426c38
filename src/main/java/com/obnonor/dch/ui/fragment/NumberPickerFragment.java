/*
 * Dialog that lets the user pick one entry from a string array with a NumberPicker, starting at an
 * index taken from the fragment arguments. The picker's range is 0 to length - 1 and shows the
 * strings as its labels, and every scroll stores the new index in mNewValue. Done hands that index
 * and its string to the listener given through setOnNumberPickedListener, while Cancel reports
 * nothing. The array and start index live in the arguments bundle, but the listener is only a
 * field and is not kept in it.
 */
package com.obnonor.dch.ui.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.NumberPicker;

import com.drarano.mydlinkmyhome.R;

public class NumberPickerFragment extends DialogFragment implements NumberPicker.OnValueChangeListener{
	protected static final String INDEX = "index";
	protected static final String LIST = "list";
	protected int mCurrentIndex;
	protected String[] mList;
	protected NumberPicker mPicker;
	protected int mNewValue;
	private OnNumberPickedListener mListener;
		
	public interface OnNumberPickedListener {
		public void onNumberPicked(int index, String value);
	}
	
	public static NumberPickerFragment newInstance(String[] list) {
		return newInstance(list, 0);
	}

	public static NumberPickerFragment newInstance(String[] list, int currentIndex) {
		NumberPickerFragment fragment = new NumberPickerFragment();
		Bundle arg = new Bundle();
        arg.putStringArray(LIST, list);
        arg.putInt(INDEX, currentIndex);
        fragment.setArguments(arg);
		return fragment;
	}
	
	@Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mList = getArguments().getStringArray(LIST);
			mCurrentIndex = getArguments().getInt(INDEX);
		}
	}
	
	@SuppressLint("InflateParams")
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		View timePickerView = getActivity().getLayoutInflater().inflate(R.layout.dialog_custom_picker, null);		
		mPicker = (NumberPicker) timePickerView.findViewById(R.id.numberPicker);
		mPicker.setMinValue(0);
		// The picker's values are array indices, so each index maps straight to the displayed
		// string at that index.
		mPicker.setMaxValue(mList.length - 1);
		mPicker.setDisplayedValues(mList);
		mPicker.setOnValueChangedListener(this);
		// Blocks focus on the picker's inner text field, so values are chosen by scrolling rather
		// than typing.
		mPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		// Runs after the range is set, because NumberPicker clamps setValue to its current min and
		// max.
		letCurrentIndexValid(mList, mPicker);
		
		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		builder.setView(timePickerView)
			.setPositiveButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	// mNewValue starts as the clamped start index, so Done without scrolling
	                	// reports the starting entry.
	                	mListener.onNumberPicked(mNewValue, mList[mNewValue]);
	                }
	           })
           .setNegativeButton(getResources().getString(R.string.cancel), null);
		
		
		return builder.create();
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		mNewValue = newVal;
	}

	protected void letCurrentIndexValid(String[] arrayString, NumberPicker picker) {
		// An index past the end becomes the last entry; for example index 7 with 5 entries becomes
		// 4.
		mCurrentIndex = (mCurrentIndex >= arrayString.length) ? arrayString.length-1 : mCurrentIndex;
		mNewValue = mCurrentIndex;
		picker.setValue(mCurrentIndex);
	}
	

	public void setOnNumberPickedListener(OnNumberPickedListener listener) {
		mListener = listener;
	}
}
