/*
 * Picker view that draws up to five items of an ArrayWheelAdapter around the current one and moves
 * the choice with vertical drags. onTouchEvent adds up the drag distance and calls setCurrentItem
 * once for each item height crossed. setCurrentItem wraps or ignores an index out of range, tells
 * the changing listeners and redraws. The scrolling listeners hear touch down, and touch up or
 * cancel.
 */
package com.example.ekai.pilot.include.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the adapter's items as a wheel, the current one in the middle, and picks one by dragging
 * up or down: each item height dragged moves the choice by one item.
 */
public class WheelView extends View {
	/**
	 * The count is odd, so the current item has two neighbours drawn on each side.
	 */
	private static final int VISIBLE_ITEMS = 5;

	private ArrayWheelAdapter adapter;
	private boolean cyclic = false;
	private int currentItem = 0;
	private float lastY;
	/**
	 * Drag distance not yet turned into item steps; a positive value means upwards.
	 */
	private float dragged;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setAdapter(ArrayWheelAdapter adapter) {
		this.adapter = adapter;
		// A new adapter always starts again at its first item, without telling the changing
		// listeners.
		currentItem = 0;
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** An index past either end wraps round on a cyclic wheel and is ignored on another. */
	public void setCurrentItem(int index) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		int count = adapter.getItemsCount();
		if (index < 0 || index >= count) {
			if (!cyclic) {
				return;
			}
			// The double modulo keeps negative indexes in range: -1 with count 5 gives ((-1 % 5) +
			// 5) % 5 = 4.
			index = ((index % count) + count) % count;
		}
		// Listeners hear only real changes, so an index equal to the current one does nothing.
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener listener : changingListeners) {
				listener.onChanged(this, old, currentItem);
			}
			invalidate();
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	private float itemHeight() {
		// Rows are two text heights apart: 18sp at scaled density 2 is 36px of text, giving 72px
		// rows.
		return paint.getTextSize() * 2;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		int count = adapter.getItemsCount();
		float centerY = getHeight() / 2f;
		for (int i = -VISIBLE_ITEMS / 2; i <= VISIBLE_ITEMS / 2; i++) {
			int index = currentItem + i;
			if (cyclic) {
				index = ((index % count) + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			paint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
			// Text is drawn on its baseline, so adding a third of the text size lowers it to look
			// centred on the row.
			canvas.drawText(adapter.getItem(index), getWidth() / 2f, centerY + i * itemHeight() + paint.getTextSize() / 3, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastY = event.getY();
				dragged = 0;
				for (OnWheelScrollListener listener : scrollingListeners) {
					listener.onScrollingStarted(this);
				}
				return true;
			case MotionEvent.ACTION_MOVE:
				dragged += lastY - event.getY();
				lastY = event.getY();
				// Dragging up brings the next item to the middle, dragging down the one before.
				while (Math.abs(dragged) >= itemHeight()) {
					int step = dragged > 0 ? 1 : -1;
					setCurrentItem(currentItem + step);
					// The remainder carries over: an 80px drag with 72px rows moves one step and
					// keeps 8px toward the next.
					dragged -= step * itemHeight();
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragged = 0;
				for (OnWheelScrollListener listener : scrollingListeners) {
					listener.onScrollingFinished(this);
				}
				return true;
		}
		return super.onTouchEvent(event);
	}
}
