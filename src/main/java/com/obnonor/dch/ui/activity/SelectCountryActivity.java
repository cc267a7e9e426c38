/*
 * Shows a searchable list of countries, loaded from a bundled JSON asset and grouped into
 * alphabetical sections, and returns the tapped country's code and name to the caller. onCreate
 * stores the activity in the static mContext before building SimpleAdapter, because the adapter
 * reads the asset and converts sizes through that field while it is constructed. Text typed in the
 * search view goes to the list's text filter, which runs the adapter's ArrayFilter and swaps in
 * the filtered rows. On resume a popup is shown under the search view and the frame's foreground
 * is made opaque; any touch on the popup dismisses it and clears the foreground.
 */
package com.obnonor.dch.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.ui.view.PinnedSectionListView;
import com.obnonor.lib.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;

import org.belderio.utils.AssetUtil;
import org.belderio.utils.ImageUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectCountryActivity extends BaseSearchToolbarActivity implements
        SearchView.OnQueryTextListener {

    public static final String TAG = SelectCountryActivity.class.getSimpleName();

    public static final String ExtraCountryName = "ExtraCountryName";
    public static final String ExtraCountryCode = "ExtraCountryCode";
    public static final int REQUEST_SELECT_COUNTRY = 100;
    public static final int COUNTRY_PREFIX_NUMBER = 0x19;

    private PinnedSectionListView mCountryListView;
    private FrameLayout mFrameLayout;
    /**
     * Shared with the static nested adapter. onDestroy clears it only if it still points at this
     * instance, so a value set by a newer instance is not wiped.
     */
    private static Context mContext;
    private PopupWindow mPopupWindow;
    private SimpleAdapter mCountryAdapter;

    /**
     * Starts this screen for a result tagged with REQUEST_SELECT_COUNTRY; the result arrives in
     * the caller's onActivityResult.
     */
    public static void go(Activity from) {
        Intent intentToSelectCountry = new Intent(from, SelectCountryActivity.class);
        from.startActivityForResult(intentToSelectCountry, REQUEST_SELECT_COUNTRY);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_country);
        // Assigned before setSearchViewUI runs and before the adapter is created, since both read
        // it.
        mContext = this;
        mFrameLayout = (FrameLayout)findViewById(R.id.country_frame);
        mCountryListView = (PinnedSectionListView)findViewById(R.id.list_country);

        initPopuptWindow();

        setSearchViewUI();

        mSearchView.setOnQueryTextListener(this);
        mSearchView.setSubmitButtonEnabled(false);

        mCountryAdapter = new SimpleAdapter(this, android.R.layout.simple_list_item_1, android.R.id.text1);
        mCountryListView.setAdapter(mCountryAdapter);
        mCountryListView.setTextFilterEnabled(true);
        mCountryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Item item = (Item)parent.getItemAtPosition(position);
                // Section headers carry no country, so tapping one does nothing.
                if (item.country != null) {
                    Intent intent = new Intent();
                    intent.putExtra(SelectCountryActivity.ExtraCountryCode,
                            item.country.code);
                    intent.putExtra(SelectCountryActivity.ExtraCountryName,
                            item.country.name);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }

        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Deferred through the search view's message queue so that the anchor is attached before
        // showAsDropDown positions the popup under it.
        mSearchView.post(new Runnable() {

            @Override
            public void run() {
                // Alpha 0xFF shows the frame's foreground fully while the popup is up; the touch
                // interceptor sets it back to 0.
                mFrameLayout.getForeground().setAlpha(0xFF);
                mPopupWindow.showAsDropDown(mSearchView);
                mPopupWindow.setFocusable(true);
            }

        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mContext == this) {
            mContext = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cancel, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_cancel:
                // After finishing, the item still goes to the superclass handler, and that
                // handler's return value is passed back.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initPopuptWindow() {
        // Inflated with a null root, so the popup content is sized only by the WRAP_CONTENT values
        // given to the PopupWindow.
        View popupWindow = LayoutInflater.from(this).inflate(R.layout.signup_popup, null);
        mPopupWindow = new PopupWindow(popupWindow,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        // Each touch delivered to the popup dismisses it and hides the foreground; returning true
        // consumes the event.
        mPopupWindow.setTouchInterceptor(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mPopupWindow.dismiss();
                mFrameLayout.getForeground().setAlpha(0x00);
                return true;
            }
        });
    }

    private void setSearchViewUI() {
        //search icon
        int searchId = mSearchView.getContext().getResources().
                getIdentifier("android:id/search_mag_icon", null, null);
        ImageView icon = (ImageView)mSearchView.findViewById(searchId);

        LinearLayout.LayoutParams searchIconParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        searchIconParams.setMargins(0, 0,
                ImageUtils.dp2px(mContext, 4), 0);
        searchIconParams.gravity = Gravity.CENTER_VERTICAL;
        icon.setLayoutParams(searchIconParams);

        //search plate
        int plateId = mSearchView.getContext().getResources().
                getIdentifier("android:id/search_plate", null, null);
        View plate = mSearchView.findViewById(plateId);
        if (plate != null) {
            plate.setBackgroundColor(getResources().getColor(R.color.transparent));
        }

        //search text
        int textId = mSearchView.getContext().getResources().
                getIdentifier("android:id/search_src_text", null, null);
        TextView textView = (TextView)mSearchView.findViewById(textId);


        textView.setTextAppearance(mContext, R.style.SignUpCountrySearchText);

        textView.setGravity(Gravity.CENTER_VERTICAL);

        // Sets 6dp of padding at the top and none at the bottom, and keeps the existing left and
        // right padding.
        int paddingTop = ImageUtils.dp2px(mContext, 6);
        textView.setPadding(textView.getPaddingLeft(), paddingTop,
                textView.getPaddingRight(), 0);

        // cancel button
        int cancelBtnId = mSearchView.getContext().getResources().
                getIdentifier("android:id/search_close_btn", null, null);
        ImageView cancelBtn = (ImageView)mSearchView.findViewById(cancelBtnId);
        cancelBtn.setBackground(getResources().getDrawable(R.drawable.signup_country_search_text_bg));
        cancelBtn.setImageDrawable(getResources().getDrawable(R.drawable.delete));


        // The close button is 20dp wide and as tall as its parent, and its drawable is fitted
        // inside with no padding.
        LinearLayout.LayoutParams cancelBtnParams = new LinearLayout.LayoutParams(
                ImageUtils.dp2px(mContext, 20), LinearLayout.LayoutParams.MATCH_PARENT);

        cancelBtn.setLayoutParams(cancelBtnParams);
        cancelBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
        cancelBtn.setPadding(0, 0, 0, 0);

    }

    static class Country implements Comparable<Country> {
        String code;
        String name;

        public Country(String code, String name) {
            this.code = code;
            this.name = name;
        }

        @Override
        public int compareTo(Country another) {
            // Orders by name with String.compareTo, which compares UTF-16 code units, so
            // upper-case letters sort before lower-case ones and accented letters come after plain
            // ones.
            return name.compareTo(another.name);
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        // An empty query removes the filter and restores the full list, section headers included;
        // any other text goes to the list's filter, which gets its Filter from the adapter's
        // getFilter.
        if (TextUtils.isEmpty(newText)) {
            mCountryListView.clearTextFilter();
        }
        else {
            mCountryListView.setFilterText(newText.toString());
        }
        // Returning false leaves the search view's default handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    static class SimpleAdapter extends ArrayAdapter<Item> implements PinnedSectionListView.PinnedSectionListAdapter {

        /**
         * Guards the copy of mItems into mOriginalValues and the copies made from it, because
         * Filter runs performFiltering on a worker thread.
         */
        private final Object mLock = new Object();

        /**
         * Rows currently shown: headers and countries in list order, or the filtered result once
         * publishResults replaces it.
         */
        private ArrayList<Item> mItems = new ArrayList<Item>();

        /**
         * Snapshot of the full list, taken on the first filter run; each later filter starts from
         * this snapshot, not from the current mItems.
         */
        private ArrayList<Item> mOriginalValues;

        public SimpleAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
            generateDataset();
        }

        public void generateDataset() {
            ArrayList<Country> countryList = new ArrayList<Country>();

            prepareSections(COUNTRY_PREFIX_NUMBER);
            try {
                String jsonString = AssetUtil.loadJSONFromAsset(mContext, "CountryList.json");
                JSONArray jsonArray = new JSONArray(jsonString);
                for (int jsonIndex = 0; jsonIndex < jsonArray.length(); jsonIndex++) {
                    JSONObject countryJsonObject = jsonArray.getJSONObject(jsonIndex);
                    // Each array element must hold "Country Code" and "Country Name" strings; a
                    // JSONException stops parsing, and the countries read before it are still
                    // sorted and listed.
                    String code = countryJsonObject.getString("Country Code");
                    String name = countryJsonObject.getString("Country Name");
                    Country country = new Country(code, name);
                    countryList.add(country);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Collections.sort(countryList);

            int sectionsNumber = 0;
            int listPosition = 0;
            int countryListPosition = 0;
            // Unless the first name starts with '0', the first country always opens a section.
            char lastCountryPrefix = '0';
            while (countryListPosition < countryList.size()) {
                Country country = countryList.get(countryListPosition);
                // Sections group by the exact first character, so names that start with the same
                // letter in different case get separate headers; an empty name throws here.
                char countryPrefix = country.name.charAt(0);
                // add section
                if (countryPrefix != lastCountryPrefix) {
                    LogUtil.d(TAG, "add section: " + String.valueOf(countryPrefix));
                    LogUtil.d(TAG, "sectionPosition: " + sectionsNumber);
                    LogUtil.d(TAG, "listPosition: " + listPosition);
                    lastCountryPrefix = countryPrefix;
                    Item section = new Item(String.valueOf(countryPrefix));
                    section.sectionPosition = sectionsNumber;
                    section.listPosition = listPosition++;
                    onSectionAdded(section, sectionsNumber);
                    mItems.add(section);
                    sectionsNumber++;
                }
                // add item
                LogUtil.d(TAG, "add country: " + country.name);
                LogUtil.d(TAG, "listPosition: " + listPosition);
                Item item = new Item(countryList.get(countryListPosition));
                // sectionsNumber was already incremented for this country's header, so subtracting
                // 1 gives that header's index.
                item.sectionPosition = sectionsNumber - 1;
                item.listPosition = listPosition++;
                mItems.add(item);
                countryListPosition++;
            }
        }

        protected void prepareSections(int sectionsNumber) {}
        protected void onSectionAdded(Item section, int sectionPosition) {}

        @Override
        public Item getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // ArrayAdapter fills text1 with getItem(position).toString(), which is the section
            // letter or the country name.
            TextView view = (TextView)super.getView(position, convertView, parent);
            view.setTag("" + position);
            // Applies 16dp on the left and right only.
            int verticalPadding = ImageUtils.dp2px(mContext, 16);
            view.setPadding(verticalPadding, 0, verticalPadding, 0);

            Item item = getItem(position);
            // Header rows get their own background, text style and a 30dp height; country rows are
            // 60dp. Because headers and countries have different view types, a recycled view keeps
            // the background that belongs to its own kind.
            if (item.type == Item.SECTION) {
                view.setBackgroundColor(parent.getResources().getColor(R.color.signup_country_section_bg));
                view.setTextAppearance(mContext, R.style.SignUpCountryText_Section);
                view.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    ImageUtils.dp2px(mContext, 30)));
            }
            else {
                view.setTextAppearance(mContext, R.style.SignUpCountryText);
                view.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    ImageUtils.dp2px(mContext, 60)));
            }
            return view;
        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of distinct values that getItemViewType returns: ITEM is 0 and
            // SECTION is 1.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            Item item = getItem(position);
            return item.type;
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            return viewType == Item.SECTION;
        }

        @Override
        public Filter getFilter() {
            // A new filter object is returned on each call, and all of them share this adapter's
            // mOriginalValues and mItems.
            return new ArrayFilter();
        }

        private class ArrayFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence prefix) {
                FilterResults results = new FilterResults();

                // The full list is saved before the first filter run replaces mItems, so clearing
                // the query can restore it.
                if (mOriginalValues == null) {
                    synchronized (mLock) {
                        mOriginalValues = new ArrayList<Item>(mItems);
                    }
                }

                if (prefix == null || prefix.length() == 0) {
                    ArrayList<Item> list;
                    synchronized (mLock) {
                        list = new ArrayList<Item>(mOriginalValues);
                    }
                    results.values = list;
                    results.count = list.size();
                } else {
                    // Matching ignores case because both the query and each row's text are
                    // lower-cased.
                    String prefixString = prefix.toString().toLowerCase();
                    ArrayList<Item> values ;
                    synchronized (mLock) {
                        values = new ArrayList<Item>(mOriginalValues);
                    }

                    final int count = values.size();
                    final ArrayList<Item> newValues = new ArrayList<Item>();

                    for (int i = 0; i < count; i++) {
                        final Item value = values.get(i);
                        final String valueText = value.toString().toLowerCase();

                        // Headers are dropped from any non-empty filter result, so matched
                        // countries show without section rows.
                        if (value.type == Item.SECTION) {
                            continue;
                        }
                        // First match against the whole, non-splitted value
                        if (valueText.startsWith(prefixString)) {
                            newValues.add(value);
                        } else {
                            // Repeated spaces produce empty words; these never match, because a
                            // non-empty query is required to reach this branch.
                            final String[] words = valueText.split(" ");
                            final int wordCount = words.length;

                            // Start at index 0, in case valueText starts with space(s)
                            for (int k = 0; k < wordCount; k++) {
                                if (words[k].startsWith(prefixString)) {
                                    newValues.add(value);
                                    break;
                                }
                            }
                        }
                    }
                    results.values = newValues;
                    results.count = newValues.size();
                }

                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replaces the displayed list with the new ArrayList; with zero matches the list
                // is empty and the data set is reported invalid instead of changed.
                mItems = (ArrayList<Item>)results.values; // has the filtered values
                if (results.count > 0) {
                    notifyDataSetChanged();  // notifies the data with new filtered values
                } else {
                    notifyDataSetInvalidated();  // invalidate data
                }
            }
        }
    }

    /**
     * One row of the list: either a section header holding its letter in text, or a country entry
     * holding country.
     */
    static class Item {

        /**
         * Section type
         */
        public static final int SECTION = 1;

        /**
         * Item type
         */
        public static final int ITEM = 0;

        public final int type;

        public String text = null;

        /**
         * Index of the header this row belongs to; for a header, its own section index.
         */
        public int sectionPosition;

        /**
         * Position of the row in the unfiltered list.
         */
        public int listPosition;

        public Country country = null;

        public Item(Country country) {
            this.type = Item.ITEM;
            this.country = country;
        }

        public Item(String text) {
            this.type = Item.SECTION;
            this.text = text;
        }

        @Override
        public String toString() {
            // The header letter when text is set, otherwise the country name; used both for the
            // row's displayed text and for filter matching.
            return text != null?text : country.name;
        }
    }
}
