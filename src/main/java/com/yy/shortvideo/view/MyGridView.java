/*
 * Adds pull-down refresh and pull-up load-more to a GridView. onTouchEvent measures raw-y deltas
 * for each gesture and picks a direction once a move reaches 20 px. While the first item is
 * visible, a pull down grows the header's visible height; while the last item is visible, a pull
 * up grows the footer's bottom margin. Both use the delta divided by 1.8. On release it may start
 * a refresh or load through IMygridViewListener, then starts a Scroller animation whose values
 * computeScroll applies to the header or footer on each frame. The view starts in the refreshing
 * state, and callers end each cycle with stopRefresh or stopLoadMore.
 */
package com.yy.shortvideo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.yy.shortvideo.R;
import com.yy.shortvideo.model.ScreenManager;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MyGridView extends GridView implements AbsListView.OnScrollListener {

    //滑动方向的组合类型
    private enum EPullDirection {
        /**
         * Each ACTION_DOWN resets this to noMove. Only a move of at least MIN_MOVE_OFFSET changes
         * it, so the value carries over through smaller moves within a gesture.
         */
        noMove,pullDown, pullUp
    }

    /**
     * Multiplied by the screen density in initWithContext to give newMaxOverScrollY; for example,
     * 10 * 3.0 = 30 px.
     */
    private static final int MAX_OVERSCROLL_Y = 10;

    // 缓冲动画效果需要两个值，回弹高度和缓冲的时间
    private static final int SCROLL_DURATION = 400;

    // 在停止滑动后，底部超过下拉刷新的阈值，将会回到此处
    private int mViewPadding;

    private static final String TAG = "MyGridView";


    // 在设置滑动状态为回弹状态时，需要判断是在滑上去回弹还是在滑下去回弹
    private static final int SCROLLBACK_HEADER = 0;
    /**
     * Values for mScrollBack. They tell computeScroll whether the Scroller's current y is written
     * to the header's visible height or to the footer's bottom margin.
     */
    private static final int SCROLLBACK_FOOTER = 1;

    // 当前回弹的是顶部还是底部
    private int mScrollBack;

    // 记录上一次触控的y坐标
    private float mLastY = -1f;

    // 缓冲动画控制对象
    private Scroller mScroller;

    // 屏幕滚动监控控件
    private AbsListView.OnScrollListener mScrollListener;

    // 监控并回传下拉刷新处理的结果
    private IMygridViewListener mListViewListener;

    // 控制是否可以加载更多的脚页布局
    private MyListViewFooter mFooterView;

    // 控制是否可以下拉刷新的顶部布局
    private MyListViewHeader mHeaderView;

    // 显示上次刷新时间的控件
    private TextView mHeaderTimeView;
    // 定位顶部布局的position
    private RelativeLayout mHeaderViewContent;
    // 顶部布局的高度
    private int mHeaderViewHeight;
    // 是否可以下拉刷新的变量
    private boolean mEnablePullRefresh = true;
    // 是否正在下拉刷新的状态
    private boolean mPullRefreshing = false;
    // 是否启用加载更多的状态
    private boolean mEnablePullLoad;
    // 是否正处于正在加载更多的状态
    private boolean mPullLoading;
    // 设置脚页准备状态
    private boolean mIsFooterReady = false;

    // 重写新的最大滑动距离
    private int newMaxOverScrollY;

    // 总共item的数量
    private int mTotalItemCount;

    // 上一次刷新的时间
    private long lastTimeRefresh = 0;

    // 滑动偏移量的比率缩放
    private static final float OFFSET_RADIO = 1.8f;

    // 上拉或者下拉需要滑动的最少偏移量
    private final static float MIN_MOVE_OFFSET = 20;

    // 上拉至少需要滑动的偏移量
    private final static int PULL_LOAD_MORE_DELTA = 30;

    /**
     * Given in dp and converted with ScreenManager.dpToPx in resetFooterHeight.
     */
    private final int mFootHeightPadding = 70;

    /**
     * Static, so every MyGridView instance shares these and sees whichever layout was set last.
     */
    public static LinearLayout mHeadLayout, mFootLayout;

    private EPullDirection mPullDirection;

    /**
     * Set to MAX_OVERSCROLL_Y at init, then replaced in onScroll by the top of the first child
     * whenever item 0 is first visible.
     */
    private int mTopDistance = Integer.MIN_VALUE;

    public MyGridView(Context context) {
        super(context);
        mPullDirection = EPullDirection.noMove;
        initWithContext(context);
    }

    public MyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPullDirection = EPullDirection.noMove;
        initWithContext(context);
    }

    public MyGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPullDirection = EPullDirection.noMove;
        initWithContext(context);
    }

    /**
     * Sets mPullRefreshing and the REFRESHING state before growing the header by 180 px. That
     * order makes updateHeaderHeight leave the state alone, so the grid opens with the header
     * expanded until stopRefresh collapses it.
     */
    private void initWithContext(Context context) {
        mViewPadding = 10;
        mScroller = new Scroller(context, new DecelerateInterpolator());

        // Calls super because this class overrides setOnScrollListener to store the caller's
        // listener. The grid stays the framework's listener and forwards each event.
        super.setOnScrollListener(this);

        // 初始化顶部部分
        mHeaderView = new MyListViewHeader(context);
        // 获取顶部部分的局部布局
        mHeaderViewContent = (RelativeLayout) mHeaderView.findViewById(R.id.mylistview_header_content);
        // 获取顶部部分刷新时间的控件
        mHeaderTimeView = (TextView) mHeaderView.findViewById(R.id.mylistview_header_time);

        // 设置顶部部分视图状态，对应的IDLE,READY,REFRESHING
        setHeaderViewState(MyListViewHeader.STATE_REFRESHING);

        // 设置顶部正处于刷新过程中
        mPullRefreshing = true;

        updateHeaderHeight(180);
        mFooterView = new MyListViewFooter(context);

        // 监听设置完毕
        mHeaderView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // mHeaderViewHeight is 0 until this first layout. It is both the pull-to-refresh
                // threshold and the height a running refresh settles at.
                mHeaderViewHeight = mHeaderViewContent.getHeight();
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        // 获取设备密度缩放类，控制部分参数变量的实际效果
        mTopDistance = MAX_OVERSCROLL_Y;
        // Only newMaxOverScrollY uses the density; the other pixel thresholds in this class are
        // raw pixels.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float density = metrics.density;

        // 获取处理效果后的最大拖动距离
        newMaxOverScrollY = (int) (MAX_OVERSCROLL_Y * density);

    }

    /**
     * 设置适配器
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        // 标记脚页已准备
        if (!mIsFooterReady) {
            mIsFooterReady = true;
        }
        super.setAdapter(adapter);
    }

    public View getHeadView() {
        return mHeaderView;
    }

    public View getFootView() {
        return mFooterView;
    }

    public void setHeadLayout(LinearLayout headLayout) {
        mHeadLayout = headLayout;
    }

    public void setFootLayout(LinearLayout footLayout) {
        mFootLayout = footLayout;
    }

    /**
     * 设置顶部下拉刷新是否可用
     */
    public void setPullDownRefreshEnable(boolean enable) {
        mEnablePullRefresh = enable;
        if (!mEnablePullRefresh) {
            // INVISIBLE keeps the header's space, so it can still be pulled open. With the flag
            // off, though, updateHeaderHeight no longer switches states and a release never starts
            // a refresh.
            mHeaderViewContent.setVisibility(View.INVISIBLE);
        } else {
            mHeaderViewContent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 设置上拉加载更多是否可用
     */
    public void setPullUpLoadEnable(boolean enable) {
        mEnablePullLoad = enable;
        if (!mEnablePullLoad) {
            mFooterView.hide();
            mFooterView.setOnClickListener(null);
        } else {
            // Enabling clears any pending load flag. The footer click then starts a load only when
            // none is running, so repeated taps give one onLoadMore.
            mPullLoading = false;
            mFooterView.show();
            mFooterView.setState(MyListViewFooter.STATE_NORMAL);
            mFooterView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mPullLoading) {
                        startLoadMore();
                    }
                }
            });
        }
    }

    /**
     * 停止下拉刷新时的状态变化
     */
    public void stopRefresh() {
        // The guard makes extra calls do nothing. The time is stamped, and the header animated
        // closed, only when a refresh was actually running.
        if (mPullRefreshing) {
            mPullRefreshing = false;
            // Called after the flag is cleared, so resetHeaderHeight animates the header all the
            // way to 0 rather than stopping at the threshold.
            resetHeaderHeight();

            lastTimeRefresh = System.currentTimeMillis();
            SimpleDateFormat d = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            mHeaderTimeView.setText(d.format(new Date(lastTimeRefresh)));
        }
    }

    /**
     * 停止上拉加载更多的状态变化
     */
    public void stopLoadMore() {
        if (mPullLoading) {
            mPullLoading = false;
            mFooterView.setState(MyListViewFooter.STATE_NORMAL);
        }
    }

    /**
     * 设置刷新时间的字面
     */
    public void setRefreshTime() {
        // Does nothing before the first stopRefresh. Example: 90 000 ms since the last refresh
        // gives 90000 / 60 / 1000 = 1 minute. At an hour or more, neither branch runs and the
        // header keeps its previous text.
        if (lastTimeRefresh > 0) {
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastTimeRefresh < 60 * 1000) {
                mHeaderTimeView.setText("刚刚");
            } else if (currentTime - lastTimeRefresh < 60 * 60 * 1000) {
                long minute = (currentTime - lastTimeRefresh) / 60 / 1000;
                mHeaderTimeView.setText(minute + "分钟前");
            }
        }
    }

    /**
     * 抛下监听给其他视图做出修改
     */
    private void invokeOnScrolling() {
        // Only listeners that implement OnMyScrollListener get this extra callback; a plain
        // OnScrollListener sees only the normal scroll events.
        if (mScrollListener instanceof OnMyScrollListener) {
            OnMyScrollListener l = (OnMyScrollListener) mScrollListener;
            l.onMyScrolling(this);
        }
    }

    /**
     * 根据拖动的距离实时改变头部视图的大小
     */
    private void updateHeaderHeight(float delta) {
        // The delta is added to the current visible height, so a negative delta, from pushing back
        // up, shrinks the header.
        mHeaderView.setVisiableHeight((int) delta
                + mHeaderView.getVisiableHeight());

        // While a refresh runs, the header stays in REFRESHING no matter how far it is dragged.
        if (mEnablePullRefresh && !mPullRefreshing) {

            if (mHeaderView.getVisiableHeight() > mHeaderViewHeight) {
                mHeaderView.setState(MyListViewHeader.STATE_READY);
            } else {
                mHeaderView.setState(MyListViewHeader.STATE_NORMAL);
            }
        }
    }

    /**
     * 重置头部的高度
     */
    private void resetHeaderHeight() {
        // Picks the animation target. Height 0 means nothing to do. While refreshing, a header at
        // or below the threshold stays put and a taller one shrinks to the threshold. Otherwise it
        // shrinks to 0. Example: height 250, threshold 120, refreshing gives startScroll(0, 250,
        // 0, -130), which ends at 120.
        int height = mHeaderView.getVisiableHeight();
        if (height == 0) {
            return;
        }

        if (mPullRefreshing && height <= mHeaderViewHeight) {
            return;
        }

        int finalHeight = 0;

        if (mPullRefreshing && height > mHeaderViewHeight) {
            finalHeight = mHeaderViewHeight;
        }

        // 重置当前类和缓冲对象的回缩状态
        mScrollBack = SCROLLBACK_HEADER;
        // The Scroller only computes positions. invalidate leads to computeScroll, which applies
        // them.
        mScroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
        invalidate();
    }

    /**
     * 根据上拉的距离改变底部视图的大小
     */
    private void updateFooterHeight(float delta) {
        // The footer enters READY once the new margin exceeds 30 px; for example, a margin of 20
        // plus a delta of 15 gives 35, which is READY.
        int height = mFooterView.getBottomMargin() + (int) delta;
        if (mEnablePullLoad && !mPullLoading) {
            if (height > PULL_LOAD_MORE_DELTA) {
                mFooterView.setState(MyListViewFooter.STATE_READY);
            } else {
                mFooterView.setState(MyListViewFooter.STATE_NORMAL);
            }
        }

        mFooterView.setBottomMargin(height);
    }

    /**
     * 重置底部的高度
     */
    private void resetFooterHeight() {
        // Animates only when the margin is positive. The end value is bottomMargin plus dy, which
        // is +dpToPx(70) when the last item is visible and -dpToPx(70) otherwise; at density 3
        // that is +210 or -210 px.
        int bottomMargin = mFooterView.getBottomMargin();
        if (bottomMargin > 0) {
            mScrollBack = SCROLLBACK_FOOTER;

            if (getLastVisiblePosition() == mTotalItemCount - 1) {
                mScroller
                        .startScroll(0, bottomMargin, 0,
                                             -bottomMargin + ScreenManager.getInstance().dpToPx(mFootHeightPadding),
                                     SCROLL_DURATION);
            } else {
                mScroller.startScroll(0, bottomMargin, 0,
                                      -bottomMargin - ScreenManager.getInstance().dpToPx(mFootHeightPadding),
                                      SCROLL_DURATION);
            }

            invalidate();
        }
    }

    /**
     * 开始加载更多
     */
    private void startLoadMore() {
        // The flag is set before the callback, so a footer click or a later release cannot start a
        // second load until stopLoadMore.
        mPullLoading = true;
        mFooterView.setState(MyListViewFooter.STATE_LOADING);
        if (mListViewListener != null) {
            mListViewListener.onLoadMore();
        }
    }

    /**
     * 设置头部视图状态信息
     */
    public void setHeaderViewState(int state) {
        mHeaderView.setState(state);
    }

    public void setFooterViewState(int state) {
        mFooterView.setState(state);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // -1 marks "no reference yet" after a release. If a move arrives without ACTION_DOWN, this
        // seeds mLastY so the first delta is 0.
        if (mLastY == -1) {
            mLastY = ev.getRawY();
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                mPullDirection = EPullDirection.noMove;
                break;
            case MotionEvent.ACTION_MOVE:
                // Uses raw screen coordinates, so the delta does not change when the list's own
                // content moves under the finger.
                final float deltaY = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                // A move under 20 px leaves the direction as it was. For example, a 25 px move
                // followed by a 5 px move both count as pullDown, and both deltas are applied.
                if (deltaY >= MIN_MOVE_OFFSET) {
                    mPullDirection = EPullDirection.pullDown;
                } else if (deltaY <= -MIN_MOVE_OFFSET) {
                    mPullDirection = EPullDirection.pullUp;
                }
                if (getFirstVisiblePosition() == 0 && mPullDirection == EPullDirection.pullDown) {
                    // Dividing by 1.8 adds resistance: a 36 px finger move grows the header by 20
                    // px.
                    updateHeaderHeight(deltaY / OFFSET_RADIO);
                    invokeOnScrolling();
                    setRefreshTime();
                } else if (getLastVisiblePosition() == mTotalItemCount - 1 && mPullDirection == EPullDirection.pullUp) {
                    // Negated because an upward drag gives a negative deltaY, while the footer
                    // margin grows with positive values.
                    updateFooterHeight(-deltaY / OFFSET_RADIO);
                }
                break;
            default:
                // Handles ACTION_UP, ACTION_CANCEL and every other action. Each one ends the
                // gesture and clears the reference y.
                mLastY = -1;

                if (getFirstVisiblePosition() == 0 && mPullDirection == EPullDirection.pullDown) {
                    if (mEnablePullRefresh
                            && mHeaderView.getVisiableHeight() > mHeaderViewHeight && !mPullRefreshing) {
                        // Refresh starts only when released beyond the measured header height and
                        // none is running. The flag is set first so resetHeaderHeight stops at that
                        // height.
                        mPullRefreshing = true;
                        mHeaderView.setState(MyListViewHeader.STATE_REFRESHING);
                        if (mListViewListener != null) {
                            mListViewListener.onRefresh();
                        }
                    }
                    // Runs on every release that follows a pull-down at the top. A short pull
                    // collapses, and a refresh that just started settles at the header height.
                    resetHeaderHeight();

                } else if (getLastVisiblePosition() == mTotalItemCount - 1 && mPullDirection == EPullDirection.pullUp) {
                    if (mEnablePullLoad
                            && mFooterView.getBottomMargin() > PULL_LOAD_MORE_DELTA && !mPullLoading) {
                        startLoadMore();
                    }
                    // Also runs when no load starts, so a short pull-up still springs back.
                    resetFooterHeight();
                } else {
                    // A release that is not a pull at either end hides the footer.
                    mFooterView.hide();
                }

                break;
        }
        // Each event still reaches GridView, so normal scrolling and flinging go on alongside the
        // header and footer pulls.
        return super.onTouchEvent(ev);
    }

    @Override
    public void computeScroll() {
        // 如果缓冲动画在滚动中
        if (mScroller.computeScrollOffset()) {
            // 判断是在处理顶部部分还是底部部分
            if (mScrollBack == SCROLLBACK_HEADER) {
                // computeScroll runs during drawing. Writing the current value and calling
                // postInvalidate asks for another frame until computeScrollOffset returns false.
                mHeaderView.setVisiableHeight(mScroller.getCurrY());
            } else {
                mFooterView.setBottomMargin(mScroller.getCurrY());
            }
            // 重新绘制
            postInvalidate();
            invokeOnScrolling();
        }
        super.computeScroll();
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener l) {
        // Only stores the caller's listener; the grid remains the registered framework listener
        // and forwards each event in the two methods below.
        mScrollListener = l;
    }

    // 监听滑动状态改变事件
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mScrollListener != null) {
            mScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Saved for the "last item visible" checks in onTouchEvent, resetFooterHeight and
        // overScrollBy, which compare against mTotalItemCount - 1.
        mTotalItemCount = totalItemCount;
        if (view.getChildAt(0) != null && firstVisibleItem ==0){
            mTopDistance = view.getChildAt(0).getTop();
        }

        if (mScrollListener != null) {
            mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    // 重写过度滚动事件，从而达到控制回弹距离的效果
    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {

        // With the first item visible, over-scroll is capped at newMaxOverScrollY; with the last
        // item visible, the framework's own limit applies. In between it returns false without
        // calling super, so no over-scroll is applied.
        if (getFirstVisiblePosition() == 0) {
            return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, newMaxOverScrollY, isTouchEvent);
        } else if (getLastVisiblePosition() == mTotalItemCount - 1) {
            return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
        }

        return false;
    }

    // 设置监听更新接口
    public void setMyListViewListener(IMygridViewListener iListViewListener) {
        mListViewListener = iListViewListener;
    }

    /**
     * 监听更细接口
     */
    public interface IMygridViewListener {
        /**
         * Called on release once the header is pulled past its measured height. The caller then
         * ends the refresh with stopRefresh.
         */
        public void onRefresh();
        /**
         * Called from startLoadMore. The caller ends the load with stopLoadMore.
         */
        public void onLoadMore();
    }

    /**
     * 滑动监听器
     */
    public interface OnMyScrollListener extends AbsListView.OnScrollListener {
        /**
         * Called during pull-down drags and on every Scroller animation frame, with this grid as
         * the argument.
         */
        public void onMyScrolling(View view);
    }
}
