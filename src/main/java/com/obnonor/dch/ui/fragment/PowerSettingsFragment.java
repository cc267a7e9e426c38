/*
 * Edits three power settings held in a PowerManagement object: a budget typed into a text field,
 * plus a billing day and a warning percentage picked from horizontal pickers. Picker indexes map
 * to values through two lists built in onCreate, and updateUI maps values back to indexes. The
 * budget is committed when the field loses focus or when the back key closes the keyboard; the
 * enter key only hides the keyboard. Budget and warning changes notify the optional listener, but
 * billing date changes are stored without notifying it. update swaps in another PowerManagement
 * object and redraws the fields.
 */
package com.obnonor.dch.ui.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.power.PowerManagement;
import com.obnonor.dch.ui.view.BackEventEditText;
import com.obnonor.dch.ui.view.HorizontalPicker;

import java.util.ArrayList;

import org.cylatro.utils.SoftKeyboardUtils;

public class PowerSettingsFragment extends Fragment implements BackEventEditText.EditTextImeBackListener {
    private static final String TAG = PowerSettingsFragment.class.getSimpleName();
    private PowerManagement mPowerManagement;

    /**
     * Picker index tables: index i of BILLING_DATE holds day i + 1, and WARNING_PERCENTAGE holds
     * 70, 80 and 90 at indexes 0 to 2.
     */
    private ArrayList<Integer> BILLING_DATE = new ArrayList<Integer>();
    private ArrayList<Integer> WARNING_PERCENTAGE = new ArrayList<Integer>();

    private BackEventEditText mPowerBudgetEditText;
    private HorizontalPicker mBillingDatePicker;
    private HorizontalPicker mWarningPercentagePicker;

    private OnPowerSettingUpdatedListener mCallback;

    public interface OnPowerSettingUpdatedListener {
        public void onPowerSettingUpdated();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh object that settings are written to until update supplies another one.
        mPowerManagement = new PowerManagement();
        // Filled here, before onCreateView wires the pickers that index into these lists.
        initialArrayLists();
    }

    private void initialArrayLists() {
        WARNING_PERCENTAGE.add(70);
        WARNING_PERCENTAGE.add(80);
        WARNING_PERCENTAGE.add(90);

        for (int i = 0; i < 31; i++) {
            BILLING_DATE.add(i + 1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_power_settings, container, false);

        mPowerBudgetEditText = (BackEventEditText) view.findViewById(R.id.power_budget);
        mPowerBudgetEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Consumes only the enter key-down to hide the keyboard. Every other key returns
                // false and reaches the field normally.
                boolean result = (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER);

                if(result) {
                    SoftKeyboardUtils.hideSoftKeyboard(getActivity(), v);
                }

                return result;
            }
        });
        mPowerBudgetEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus is one of the two paths that commit the typed budget.
                if(!hasFocus) {
                    setBudget();
                }
            }
        });
        mPowerBudgetEditText.setOnEditTextImeBackListener(this);

        mBillingDatePicker = (HorizontalPicker) view.findViewById(R.id.billing_date_picker);
        mBillingDatePicker.setOnItemClickedListener(new HorizontalPicker.OnItemClicked() {
            @Override
            public void onItemClicked(int index) {
                // Both a tap and a scroll selection store the date, through the same index lookup.
                setBillingDate(index);
            }
        });
        mBillingDatePicker.setOnItemSelectedListener(new HorizontalPicker.OnItemSelected() {
            @Override
            public void onItemSelected(int index) {
                setBillingDate(index);
            }
        });

        mWarningPercentagePicker = (HorizontalPicker) view.findViewById(R.id.warning_percentage_picker);
        mWarningPercentagePicker.setOnItemClickedListener(new HorizontalPicker.OnItemClicked() {
            @Override
            public void onItemClicked(int index) {
                setWarningPercentage(index);
                if(mCallback != null) {
                    mCallback.onPowerSettingUpdated();
                }
            }
        });
        mWarningPercentagePicker.setOnItemSelectedListener(new HorizontalPicker.OnItemSelected() {
            @Override
            public void onItemSelected(int index) {
                setWarningPercentage(index);
                if(mCallback != null) {
                    mCallback.onPowerSettingUpdated();
                }
            }
        });

        return view;
    }

    /**
     * An empty field counts as 0, and 0 is raised to 1 and written back, so the stored budget is
     * never 0 from this path. Text that Integer.valueOf cannot parse, including values beyond the
     * int range, makes it throw NumberFormatException.
     */
    private void setBudget() {
        String budgetString = mPowerBudgetEditText.getText().toString();
        if(budgetString.isEmpty()){
            budgetString = "0";
        }
        int budget = Integer.valueOf(budgetString);

        if(budget == 0) {
            budget = 1;
            mPowerBudgetEditText.setText(String.valueOf(budget));
        }

        // Drops focus from the field once the value has been committed.
        mPowerBudgetEditText.clearFocus();
        mPowerManagement.setBudget(budget);
        if(mCallback != null) {
            mCallback.onPowerSettingUpdated();
        }
    }

    public void setListener(OnPowerSettingUpdatedListener listener) {
        mCallback = listener;
    }

    /**
     * Replaces the object before redrawing, so updateUI reads the new values.
     */
    public void update(PowerManagement pm) {
        setPowerManagement(pm);
        updateUI();
    }

    private void setPowerManagement(PowerManagement powerManagement) {
        mPowerManagement = powerManagement;
    }

    private void updateUI() {
        // update budget
        int budget = mPowerManagement.getBudget();
        mPowerBudgetEditText.setText(String.valueOf(budget));

        // update BillingDate
        int billingDate = mPowerManagement.getBillingDate();
        // indexOf returns -1 for a value not in the table, such as a billing date of 0, and that
        // -1 is passed to the picker as is.
        mBillingDatePicker.setSelectedItem(BILLING_DATE.indexOf(billingDate));

        // update WarningPercentage
        int warningPercentage = mPowerManagement.getWarningPercentage();
        mWarningPercentagePicker.setSelectedItem(WARNING_PERCENTAGE.indexOf(warningPercentage));
    }

    private void setBillingDate(int index) {
        // index must be 0 to 30; for example, index 14 stores day 15.
        int billingDate = BILLING_DATE.get(index).intValue();
        mPowerManagement.setBillingDate(billingDate);
    }

    private void setWarningPercentage(int index) {
        // index must be 0 to 2; for example, index 1 stores 80.
        int warningPercentage = WARNING_PERCENTAGE.get(index).intValue();
        mPowerManagement.setWarningPercentage(warningPercentage);
    }

    @Override
    public void onImeBack(BackEventEditText ctrl, String text) {
        setBudget();
    }
}
