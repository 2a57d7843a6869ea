/*
 * Wraps the inflated header in a LinearLayout whose container starts at height 0, so nothing shows
 * until the grid grows it with setVisiableHeight. setState swaps the arrow, spinner and hint to
 * match the pull.
 */
package com.yy.shortvideo.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yy.shortvideo.R;

/**
 * Pull-to-refresh header of MyGridView (layout mylistview_header). Its visible height follows
 * the drag; states: 0 normal, 1 ready to refresh, 2 refreshing.
 */
public class MyListViewHeader extends LinearLayout {

    public static final int STATE_NORMAL = 0;
    public static final int STATE_READY = 1;
    public static final int STATE_REFRESHING = 2;

    private final View mContainer;
    private final View mArrowImageView;
    private final View mProgressBar;
    private final TextView mHintTextView;

    /**
     * -1 matches no state, so the constructor's setState(STATE_NORMAL) is not skipped and the
     * views get their first texts.
     */
    private int mState = -1;

    public MyListViewHeader(Context context) {
        super(context);
        mContainer = LayoutInflater.from(context).inflate(R.layout.mylistview_header, null);
        addView(mContainer, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        // Bottom gravity pins the container to the header's lower edge.
        setGravity(Gravity.BOTTOM);
        mArrowImageView = findViewById(R.id.mylistview_header_arrow);
        mProgressBar = findViewById(R.id.mylistview_header_progressbar);
        mHintTextView = (TextView) findViewById(R.id.mylistview_header_hint_textview);
        setState(STATE_NORMAL);
    }

    public void setState(int state) {
        // A repeated call with the current state returns early and leaves the views untouched.
        if (state == mState) {
            return;
        }
        mArrowImageView.setVisibility(state == STATE_REFRESHING ? View.INVISIBLE : View.VISIBLE);
        // The arrow is turned 180 degrees only while ready. Every other state shows it unturned,
        // and refreshing hides it.
        mArrowImageView.setRotation(state == STATE_READY ? 180 : 0);
        mProgressBar.setVisibility(state == STATE_REFRESHING ? View.VISIBLE : View.INVISIBLE);
        if (state == STATE_READY) {
            mHintTextView.setText(R.string.mylistview_header_hint_ready);
        } else if (state == STATE_REFRESHING) {
            mHintTextView.setText(R.string.mylistview_header_hint_loading);
        } else {
            mHintTextView.setText(R.string.mylistview_header_hint_normal);
        }
        mState = state;
    }

    public void setVisiableHeight(int height) {
        LayoutParams lp = (LayoutParams) mContainer.getLayoutParams();
        // Negative heights count as 0, so getVisiableHeight never returns below 0 after a set.
        lp.height = Math.max(height, 0);
        mContainer.setLayoutParams(lp);
    }

    public int getVisiableHeight() {
        // Reads the container's layout height, which is 0 right after construction, before any
        // set.
        return mContainer.getLayoutParams().height;
    }
}
