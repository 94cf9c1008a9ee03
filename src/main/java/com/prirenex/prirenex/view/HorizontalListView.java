package com.prirenex.prirenex.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Shows the adapter's views side by side in one scrollable row. Only the views in sight are
 * created; views scrolled out are handed back to the adapter as convert views. A tap on an item
 * calls the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter adapter;
	/** Adapter position of the first child view. */
	private int firstPosition;
	/** Left edge of the first child, measured from the start of the row. */
	private int firstLeft;
	/** How far the row is scrolled. */
	private int scrollPosition;
	/** Largest scroll position, known once the last item has been laid out. */
	private int maxScrollPosition = Integer.MAX_VALUE;
	private boolean dragging;
	private final ArrayList<LinkedList<View>> recycledViews = new ArrayList<LinkedList<View>>();
	private final Scroller scroller;
	private final GestureDetector gestureDetector;

	private final DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			reset();
		}

		@Override
		public void onInvalidated() {
			reset();
		}
	};

	private final Runnable flingStep = new Runnable() {
		public void run() {
			if (scroller.computeScrollOffset()) {
				scrollRowTo(scroller.getCurrX());
				post(this);
			}
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				scroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				dragging = true;
				scrollRowTo(scrollPosition + (int) distanceX);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				scroller.fling(scrollPosition, 0, (int) -velocityX, 0, 0, maxScrollPosition, 0, 0);
				post(flingStep);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
						int position = firstPosition + i;
						performItemClick(child, position, adapter.getItemId(position));
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(dataObserver);
		}
		// views of the old adapter are not reused
		removeAllViewsInLayout();
		this.adapter = adapter;
		recycledViews.clear();
		if (adapter != null) {
			adapter.registerDataSetObserver(dataObserver);
			for (int i = 0; i < adapter.getViewTypeCount(); i++) {
				recycledViews.add(new LinkedList<View>());
			}
		}
		reset();
	}

	/**
	 * No item is ever selected.
	 */
	@Override
	public View getSelectedView() {
		return null;
	}

	/**
	 * Selection is not supported.
	 */
	@Override
	public void setSelection(int position) {
	}

	/**
	 * Drops all item views and shows the row from its start again.
	 */
	private void reset() {
		scroller.forceFinished(true);
		for (int i = 0; i < getChildCount(); i++) {
			recycle(firstPosition + i, getChildAt(i));
		}
		removeAllViewsInLayout();
		firstPosition = 0;
		firstLeft = 0;
		scrollPosition = 0;
		maxScrollPosition = Integer.MAX_VALUE;
		requestLayout();
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		layoutItems();
	}

	private void scrollRowTo(int position) {
		scrollPosition = Math.max(0, Math.min(position, maxScrollPosition));
		layoutItems();
		invalidate();
	}

	/**
	 * Removes the views scrolled out of sight, adds the views scrolled into sight and places
	 * them all.
	 */
	private void layoutItems() {
		if (adapter == null) {
			return;
		}
		int width = getWidth();

		// views gone past the left edge
		while (getChildCount() > 0 && firstLeft + getChildAt(0).getMeasuredWidth() < scrollPosition) {
			View child = getChildAt(0);
			firstLeft += child.getMeasuredWidth();
			recycle(firstPosition, child);
			removeViewInLayout(child);
			firstPosition++;
		}
		// views gone past the right edge
		int right = firstLeft;
		for (int i = 0; i < getChildCount(); i++) {
			right += getChildAt(i).getMeasuredWidth();
		}
		while (getChildCount() > 0 && right - getChildAt(getChildCount() - 1).getMeasuredWidth() > scrollPosition + width) {
			View child = getChildAt(getChildCount() - 1);
			right -= child.getMeasuredWidth();
			recycle(firstPosition + getChildCount() - 1, child);
			removeViewInLayout(child);
		}
		// views come into sight on the right
		while (right <= scrollPosition + width && firstPosition + getChildCount() < adapter.getCount()) {
			right += addItem(firstPosition + getChildCount(), -1);
		}
		if (firstPosition + getChildCount() >= adapter.getCount()) {
			maxScrollPosition = Math.max(0, right - width);
		}
		// views come into sight on the left
		while (firstLeft > scrollPosition && firstPosition > 0) {
			firstPosition--;
			firstLeft -= addItem(firstPosition, 0);
		}

		int childLeft = firstLeft - scrollPosition + getPaddingLeft();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(childLeft, getPaddingTop(), childLeft + child.getMeasuredWidth(),
					getPaddingTop() + child.getMeasuredHeight());
			childLeft += child.getMeasuredWidth();
		}
	}

	/**
	 * @return the width of the added view
	 */
	private int addItem(int position, int index) {
		LinkedList<View> recycled = recycledViews.get(adapter.getItemViewType(position));
		View child = adapter.getView(position, recycled.poll(), this);
		LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = generateDefaultLayoutParams();
		}
		addViewInLayout(child, index, params, true);
		int widthSpec = params.width > 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		int heightSpec = MeasureSpec.makeMeasureSpec(height,
				params.height == LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
		child.measure(widthSpec, heightSpec);
		return child.getMeasuredWidth();
	}

	private void recycle(int position, View child) {
		if (adapter != null && position < adapter.getCount()) {
			recycledViews.get(adapter.getItemViewType(position)).offer(child);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The detector sees every event once, also those an item view handles.
		gestureDetector.onTouchEvent(event);
		boolean handled = super.dispatchTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			dragging = false;
		}
		return handled;
	}

	/**
	 * A drag is taken from the item views, so it scrolls the row instead of pressing a button.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}
}
