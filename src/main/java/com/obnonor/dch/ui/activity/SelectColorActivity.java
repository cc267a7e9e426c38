/*
 * Lets the user pick a background colour from a grid and returns its number to the caller.
 * initialize reads the title, image URI and starting colour number from the launching intent and
 * loads them into the preview fragment and the grid. onCreate then tags each grid cell with its
 * position and wires a click listener that updates the selection, mBGNo and the preview. The done
 * action returns mBGNo under EXTRA_BACKGROUND_COLOR_NO with RESULT_OK.
 */
package com.obnonor.dch.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TableRow;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.ui.config.BGImageConfig;
import com.obnonor.dch.ui.fragment.DetailThemeFragment;
import com.obnonor.dch.ui.view.SelectTableLayout;
import com.obnonor.lib.utils.LogUtil;

public class SelectColorActivity extends BaseActivity {

    public static final String EXTRA_BACKGROUND_COLOR_NO = "background_color_no";

    private SelectTableLayout   mColorTableLayout;
    private DetailThemeFragment mThemeFragment;
    /**
     * Index of the chosen colour, counted row by row across the grid; it starts from the intent
     * extra, or 0 when that extra is absent.
     */
    private int mBGNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_color);
        setActionBar();
        // Must run before the loop below, because it assigns mColorTableLayout and mThemeFragment,
        // which the loop and the click listener use.
        initialize();
        int rowCount = mColorTableLayout.getChildCount();

        for (int rowNo = 0; rowNo < rowCount; rowNo++) {
            TableRow row = (TableRow)mColorTableLayout.getChildAt(rowNo);
            int colCount =  row.getChildCount();

            for (int colNo = 0; colNo < colCount; colNo++) {
                final View mColorImageView = row.getChildAt(colNo);
                // Each cell stores its own row's column count, so its index is computed from the
                // width of its own row.
                int[] rowAndCol = new int[] {rowNo, colNo, colCount};
                mColorImageView.setTag(rowAndCol);
                mColorImageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        int[] rowAndCol = (int[])(int[])v.getTag();
                        int rowNo = rowAndCol[0];
                        int colNo = rowAndCol[1];
                        int colCount = rowAndCol[2];
                        mColorTableLayout.singleSelect(rowNo, colNo);
                        // Row-major index: with three columns, the cell at row 1, column 2 gives 1
                        // * 3 + 2 = 5.
                        mBGNo = rowNo * colCount + colNo;
                        mThemeFragment.setBGColor(BGImageConfig.BGColor.fromId(mBGNo));
                    }

                });
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Finishing without setResult gives the caller RESULT_CANCELED and no data.
                finish();
                break;
            case R.id.action_done:
                
                Intent data = new Intent();
                data.putExtra(EXTRA_BACKGROUND_COLOR_NO, mBGNo);
                setResult(RESULT_OK, data);
                finish();

                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    public void setActionBar() {
        setToolbarBackEnabled(true);
    }

    public void initialize() {
        mThemeFragment = (DetailThemeFragment)getFragmentManager().findFragmentById(R.id.detail_theme);
        mThemeFragment.setEnable(false);

        String mTitleString = getIntent().getExtras().getString("title");
        // getExtras() must be non-null and hold a "title" string; an empty title leaves the
        // toolbar title and the preview title unchanged.
        if (!mTitleString.equals("")) {
            setToolbarTitle(mTitleString);
            mThemeFragment.setTitle(mTitleString);
        }

        Uri mDetailImageUri = getIntent().getData();
        LogUtil.d("SelectColorActivity", "detail_image_uri:" + mDetailImageUri);
        mThemeFragment.setPhotoFromFile(mDetailImageUri, false);

        mBGNo = getIntent().getIntExtra(EXTRA_BACKGROUND_COLOR_NO, 0);
        mThemeFragment.setBGColor(BGImageConfig.BGColor.fromId(mBGNo));

        mColorTableLayout = (SelectTableLayout)findViewById(R.id.color_table);
        mColorTableLayout.singleSelect(mBGNo);
    }

}
