package com.ralnerio.callrecord.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that is as tall as all of its rows, so that it can sit inside a ScrollView without
 * a scroll of its own. After the rows change, resizeParentLayoutHeight() gives the list the
 * height of its rows in its parent layout.
 */
public class FullsizeListView extends ListView {

	public FullsizeListView(Context context) {
		super(context);
	}

	public FullsizeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FullsizeListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 높이 제한 없이 모든 행의 높이만큼 측정한다
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}

	/**
	 * Sums the heights of all rows, the dividers between them and the list's paddings, and sets
	 * that sum as the list's height in its parent layout.
	 */
	public void resizeParentLayoutHeight() {
		ListAdapter adapter = getAdapter();
		if (adapter == null) {
			return;
		}

		int widthSpec;
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		if (width > 0) {
			widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		} else {
			widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}

		int totalHeight = 0;
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			View item = adapter.getView(i, null, this);
			if (item.getLayoutParams() == null) {
				item.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			item.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			totalHeight += item.getMeasuredHeight();
		}
		if (count > 1) {
			totalHeight += getDividerHeight() * (count - 1);
		}
		totalHeight += getPaddingTop() + getPaddingBottom();

		ViewGroup.LayoutParams params = getLayoutParams();
		if (params != null) {
			params.height = totalHeight;
			setLayoutParams(params);
		}
		requestLayout();
	}
}
