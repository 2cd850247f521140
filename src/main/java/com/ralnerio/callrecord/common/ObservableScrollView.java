/*
 * Forwards each scroll move to one listener: onScrollChanged first lets ScrollView update its own
 * state, then hands the listener the view with the new and old offsets, so one callback can serve
 * several views.
 */
package com.ralnerio.callrecord.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports every change of its scroll position to one listener.
 */
public class ObservableScrollView extends ScrollView {

	public interface OnScrollChangedListener {
		void onScrollChanged(ObservableScrollView view, int x, int y, int oldx, int oldy);
	}

	/**
	 * Only one listener is held, so a second call to setOnScrollViewListener replaces the first,
	 * and passing null turns reporting off.
	 */
	private OnScrollChangedListener mListener = null;

	public ObservableScrollView(Context context) {
		super(context);
	}

	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnScrollViewListener(OnScrollChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		// Without a listener the view still scrolls normally; only the callback is skipped.
		if (mListener != null) {
			mListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}
}
