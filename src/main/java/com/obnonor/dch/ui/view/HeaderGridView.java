/*
 * Adds full-width header rows above a grid's cells by wrapping the given adapter. Each header sits
 * in a HeaderFrame that measures itself to the whole grid width, and the other cells of its row
 * are filled by invisible FillerViews as tall as the header. HeaderAdapter maps positions: the
 * first rows of positions belong to headers, and each later position is shifted back by the header
 * cell count before it reaches the wrapped adapter. The column count from getColumns drives every
 * one of these mappings.
 */
package com.obnonor.dch.ui.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;

/**
 * GridView with header views above its cells, each spanning the full width. A header takes a whole
 * row of positions: with two columns, one header is positions 0 and 1 and the adapter's first item
 * is position 2. Headers must be added before setAdapter.
 */
public class HeaderGridView extends GridView {
    /** AdapterView's own header/footer view type: such views are kept, never recycled or scrapped. */
    private static final int ITEM_VIEW_TYPE_HEADER_OR_FOOTER = -2;

    /**
     * Header frames in insertion order; frame i fills grid row i.
     */
    private final ArrayList<HeaderFrame> mHeaderFrames = new ArrayList<HeaderFrame>();
    /**
     * The value last passed to setNumColumns. It is used when getNumColumns does not yet report a
     * positive count.
     */
    private int mRequestedNumColumns;

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addHeaderView(View view) {
        HeaderFrame frame = new HeaderFrame(getContext());
        frame.addView(view);
        mHeaderFrames.add(frame);
    }

    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        // Kept so header rows can still be sized before the grid has worked out its own column
        // count.
        mRequestedNumColumns = numColumns;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Every non-null adapter is wrapped, so positions below headerCells belong to headers. A
        // null adapter is passed through as is.
        super.setAdapter(adapter == null ? null : new HeaderAdapter(adapter));
    }

    private int getColumns() {
        int columns = getNumColumns();
        if (columns <= 0) {
            columns = mRequestedNumColumns;
        }
        // Falls back to 1 so the division and modulo in HeaderAdapter can never divide by zero.
        return columns > 0 ? columns : 1;
    }

    /** Holds a header; measured to the grid's full inner width although placed in the first column. */
    private class HeaderFrame extends FrameLayout {
        HeaderFrame(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Header width is the grid's inner width: a 400 px grid with 16 px padding on each
            // side gives 368 px.
            int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft()
                    - HeaderGridView.this.getPaddingRight();
            // Before the grid has been measured, the width offered by the parent is used instead.
            if (width <= 0) {
                width = MeasureSpec.getSize(widthMeasureSpec);
            }
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    /** Fills the rest of a header's row, as high as the header. */
    private static class FillerView extends View {
        private final View mHeader;

        FillerView(Context context, View header) {
            super(context);
            mHeader = header;
            setVisibility(INVISIBLE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Takes the column width from the grid, but the header's height, so every cell of the
            // header row lines up.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mHeader.getMeasuredHeight());
        }
    }

    private class HeaderAdapter implements WrapperListAdapter {
        private final ListAdapter mAdapter;

        HeaderAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        private int headerCells() {
            // For example, 2 headers in a 3-column grid give 6 header cells.
            return mHeaderFrames.size() * getColumns();
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        @Override
        public int getCount() {
            return headerCells() + mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            // Header cells have no data item; their ID is -1.
            return position < headerCells() ? null : mAdapter.getItem(position - headerCells());
        }

        @Override
        public long getItemId(int position) {
            return position < headerCells() ? -1 : mAdapter.getItemId(position - headerCells());
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position >= headerCells()) {
                return mAdapter.getView(position - headerCells(), convertView, parent);
            }
            // With 3 columns, position 4 is row 4/3 = 1, so header 1. Since 4 % 3 is not 0, it
            // gets a filler.
            HeaderFrame frame = mHeaderFrames.get(position / getColumns());
            if (position % getColumns() == 0) {
                return frame;
            }
            return new FillerView(getContext(), frame);
        }

        @Override
        public int getItemViewType(int position) {
            if (position < headerCells()) {
                // The first cell of a header row is typed header-or-footer, so the grid keeps the
                // frame. Fillers are typed IGNORE, so they are never recycled into another cell.
                return position % getColumns() == 0 ? ITEM_VIEW_TYPE_HEADER_OR_FOOTER : AdapterView.ITEM_VIEW_TYPE_IGNORE;
            }
            return mAdapter.getItemViewType(position - headerCells());
        }

        @Override
        public int getViewTypeCount() {
            // Both header types are negative, so they add nothing to the wrapped adapter's type
            // count.
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return getCount() == 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            // Header cells always count as enabled.
            return position < headerCells() || mAdapter.isEnabled(position - headerCells());
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Observers go to the wrapped adapter, so its data changes refresh the grid.
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }
    }
}
