/*
 * Wraps the inflated footer layout. The grid drives it through setState, for the hint and spinner,
 * and through the content view's bottom margin, which sets how far the footer stands out during a
 * drag. hide and show collapse or restore the content's height without touching the margin.
 */
package com.yy.shortvideo.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yy.shortvideo.R;

/**
 * Load-more footer of MyGridView (layout mylistview_footer). Its bottom margin follows the drag
 * up; states: 0 normal, 1 ready to load, 2 loading.
 */
public class MyListViewFooter extends LinearLayout {

    public static final int STATE_NORMAL = 0;
    public static final int STATE_READY = 1;
    public static final int STATE_LOADING = 2;

    private final View mContentView;
    private final View mProgressBar;
    private final TextView mHintView;

    public MyListViewFooter(Context context) {
        super(context);
        View footer = LayoutInflater.from(context).inflate(R.layout.mylistview_footer, null);
        addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mContentView = findViewById(R.id.mylistview_footer_content);
        mProgressBar = findViewById(R.id.mylistview_footer_progressbar);
        mHintView = (TextView) findViewById(R.id.mylistview_footer_hint_textview);
    }

    public void setState(int state) {
        // INVISIBLE rather than GONE keeps the row's size while the spinner and hint trade places.
        // In STATE_LOADING the hint still gets the normal text, hidden.
        mProgressBar.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.INVISIBLE);
        mHintView.setVisibility(state == STATE_LOADING ? View.INVISIBLE : View.VISIBLE);
        mHintView.setText(state == STATE_READY ? R.string.mylistview_footer_hint_ready
                : R.string.mylistview_footer_hint_normal);
    }

    /**
     * Negative margins, which the grid's bounce-back passes, count as 0.
     */
    public void setBottomMargin(int height) {
        LayoutParams lp = (LayoutParams) mContentView.getLayoutParams();
        // Because of this, getBottomMargin never reads below 0; after setBottomMargin(-20) it
        // reads 0.
        lp.bottomMargin = Math.max(height, 0);
        mContentView.setLayoutParams(lp);
    }

    public int getBottomMargin() {
        return ((LayoutParams) mContentView.getLayoutParams()).bottomMargin;
    }

    public void hide() {
        LayoutParams lp = (LayoutParams) mContentView.getLayoutParams();
        // Height 0 collapses the content; its bottom margin is kept and applies again after show.
        lp.height = 0;
        mContentView.setLayoutParams(lp);
    }

    public void show() {
        LayoutParams lp = (LayoutParams) mContentView.getLayoutParams();
        lp.height = LayoutParams.WRAP_CONTENT;
        mContentView.setLayoutParams(lp);
    }
}
