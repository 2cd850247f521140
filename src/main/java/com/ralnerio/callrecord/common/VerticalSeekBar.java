package com.ralnerio.callrecord.common;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar standing upright: the bar is drawn turned by -90 degrees, so its minimum is at the
 * bottom and its maximum at the top. Width and height are swapped for the underlying SeekBar,
 * which keeps laying itself out as a horizontal bar.
 */
public class VerticalSeekBar extends SeekBar {
	private OnSeekBarChangeListener mListener;

	public VerticalSeekBar(Context context) {
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onDraw(Canvas c) {
		c.rotate(-90);
		c.translate(-getHeight(), 0);
		super.onDraw(c);
	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		mListener = l;
		super.setOnSeekBarChangeListener(l);
	}

	public void setMaximum(int maximum) {
		setMax(maximum);
	}

	/**
	 * Sets the progress and moves the thumb with it; the underlying SeekBar places the thumb
	 * only from its (swapped) size.
	 */
	public void setProgressAndThumb(int progress) {
		setProgress(progress);
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setPressed(true);
			if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
			if (mListener != null) mListener.onStartTrackingTouch(this);
			setProgressAndThumb(progressAt(event.getY()));
			break;
		case MotionEvent.ACTION_MOVE:
			setProgressAndThumb(progressAt(event.getY()));
			break;
		case MotionEvent.ACTION_UP:
			setProgressAndThumb(progressAt(event.getY()));
			setPressed(false);
			if (mListener != null) mListener.onStopTrackingTouch(this);
			break;
		case MotionEvent.ACTION_CANCEL:
			setPressed(false);
			if (mListener != null) mListener.onStopTrackingTouch(this);
			break;
		}
		return true;
	}

	/**
	 * Maps a touch height to a progress: the bottom end of the track gives 0, the top end the
	 * maximum. The bar's left and right paddings lie at its bottom and top once turned.
	 */
	private int progressAt(float y) {
		int length = getHeight() - getPaddingLeft() - getPaddingRight();
		if (length <= 0) {
			return getProgress();
		}
		float fromBottom = getHeight() - y - getPaddingLeft();
		int progress = Math.round(getMax() * fromBottom / length);
		if (progress < 0) progress = 0;
		if (progress > getMax()) progress = getMax();
		return progress;
	}
}
