/*
 * Marks exactly one cell of a table as selected and clears the selected state of every other cell.
 * The cell is addressed either by row and column or by a flat index.
 */
package com.obnonor.dch.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

public class SelectTableLayout extends TableLayout {

	public SelectTableLayout(Context context) {
		super(context);
	}
	
	public SelectTableLayout(Context context, AttributeSet attrs ){
		super(context , attrs);
	}
	
	public void singleSelect( int row , int col){
		int rowCount = getChildCount();
		for (int rowNo = 0 ; rowNo < rowCount ; rowNo ++ ){
			// Every child must be a TableRow, or this cast throws.
			TableRow rowView = (TableRow) getChildAt(rowNo);
			int colCount = rowView.getChildCount();
			for( int colNo = 0 ; colNo < colCount; colNo++){
				View mView =  rowView.getChildAt(colNo);
				if( rowNo == row && colNo == col){
					mView.setSelected(true);
				}else{
					mView.setSelected(false);
				}
			}
		}
	}

	public void singleSelect(int no){
		TableRow row0 = (TableRow) getChildAt(0);
		int colCount = row0.getChildCount();
		// The flat index is split using the first row's width: with 3 columns, 7 gives row 2,
		// column 1. If the first row has no cells, this divides by zero.
		int row = no / colCount;
		int col = no % colCount;
		singleSelect(row,col);
	}
}
