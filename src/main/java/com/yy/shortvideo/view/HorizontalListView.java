/*
 * Creates a child for every adapter item and moves them all by one scroll offset. An adapter
 * change only sets a flag and requests layout. onLayout then rebinds the items, measures every
 * child, clamps the offset and places the children left to right. Touches reach the children first
 * and then a GestureDetector, whose drags change the offset and whose confirmed taps are matched
 * to a child by x.
 */
package com.yy.shortvideo.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A row of adapter items laid out left to right and scrolled sideways by dragging. It rebinds
 * its items when the adapter reports a change, and a tap on an item reaches the
 * OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;

    // how far the row is scrolled to the left, in px
    private int mScrollX = 0;

    /**
     * Set by the observer and cleared by onLayout after rebinding. Without it, layout only
     * repositions the existing children.
     */
    private boolean mDataChanged = false;

    private final GestureDetector mGestureDetector;

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event lets the detector receive the drag or tap that follows.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // keeps the list that holds this row from taking the sideways drag
                getParent().requestDisallowInterceptTouchEvent(true);
                // distanceX is positive when the finger moves left, which grows the offset and
                // shifts the items left; the clamp is applied in the next onLayout.
                mScrollX += (int) distanceX;
                requestLayout();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    // Child bounds already include the -mScrollX shift, so they compare directly
                    // with the tap's x. Child i was built from adapter position i, so i is the
                    // position.
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                        performItemClick(child, i, mAdapter.getItemId(i));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        // Drops the old adapter's views so they are never passed to the new adapter as
        // convertView, and returns the row to its left end.
        removeAllViewsInLayout();
        mScrollX = 0;
        mDataObserver.onChanged();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mAdapter == null) {
            return;
        }
        int height = bottom - top;
        if (mDataChanged) {
            mDataChanged = false;
            int count = mAdapter.getCount();
            for (int i = 0; i < count; i++) {
                // The child at the same index is offered for reuse; if getView returns that same
                // view, it stays in place.
                View old = i < getChildCount() ? getChildAt(i) : null;
                View child = mAdapter.getView(i, old, this);
                if (child != old) {
                    if (old != null) {
                        removeViewInLayout(old);
                    }
                    LayoutParams params = child.getLayoutParams();
                    if (params == null) {
                        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                    }
                    // The in-layout add and remove variants do not request another layout pass
                    // while this one is running.
                    addViewInLayout(child, i, params, true);
                }
            }
            // Removes children left over when the count shrank; for example, 5 children and 3
            // items removes indexes 3 and 4.
            while (getChildCount() > count) {
                removeViewInLayout(getChildAt(count));
            }
        }
        int total = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // An unspecified width lets each item take its natural width; the height is at most
            // the row's.
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            total += child.getMeasuredWidth();
        }
        // Keeps the offset between 0 and the overflow. A 300 px row over 1000 px of items allows 0
        // to 700, so 800 becomes 700. Items narrower than the row always give 0.
        mScrollX = Math.max(0, Math.min(mScrollX, total - (right - left)));
        int x = -mScrollX;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = super.dispatchTouchEvent(ev);
        // The detector sees every event, including ones a child handled, so a drag that starts on
        // an item still scrolls the row.
        return mGestureDetector.onTouchEvent(ev) || handled;
    }
}
