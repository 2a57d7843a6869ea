/*
 * Drives three things in a Robolectric activity: a CustomDialog built with one or two buttons, a
 * MyGridView's pull-to-refresh header and load-more footer through raw touch events, and
 * VideoTimeUtil's rounding of times. Listener calls go into lists that are compared at the end, so
 * the order of clicks and gestures is part of what is checked.
 */
package com.yy.shortvideo.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.yy.shortvideo.R;
import com.yy.shortvideo.utils.VideoTimeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogAndListPartsTest {

    /**
     * Robolectric's setup takes the activity through create to resume, so a dialog can be shown
     * over it.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void customDialogButtonsCallTheirListenersWithPositiveAndNegative() {
        final List<Integer> clicks = new ArrayList<>();
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clicks.add(which);
            }
        };
        CustomDialog dialog = new CustomDialog.Builder(activity)
                .setMessage(R.string.drag_to_path)
                .setPositiveButton(R.string.share_completed, listener)
                .setNegativeButton(R.string.share_canceled, listener)
                .create();
        dialog.show();
        assertEquals(activity.getString(R.string.drag_to_path),
                ((TextView) dialog.findViewById(R.id.alertText)).getText().toString());
        // With both buttons set, the single-button panel is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_panel_onebutton).getVisibility());
        // Right records BUTTON_POSITIVE and left BUTTON_NEGATIVE, as the final list shows.
        dialog.findViewById(R.id.btnRight).performClick();
        dialog.findViewById(R.id.btnLeft).performClick();

        CustomDialog single = new CustomDialog.Builder(activity)
                .setMessage(R.string.drag_to_path)
                .setPositiveButton(R.string.share_completed, listener)
                .create();
        // With only a positive button, the two-button panel is hidden and the centre button
        // carries the positive click.
        assertEquals(View.GONE, single.findViewById(R.id.btn_panel_twobuttons).getVisibility());
        single.findViewById(R.id.btn_center).performClick();
        assertEquals(Arrays.asList(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
                DialogInterface.BUTTON_POSITIVE), clicks);
    }

    private static void touch(MyGridView grid, int action, float y) {
        // Arguments are downTime, eventTime, action, x, y and metaState; x stays 0 because only
        // vertical drags are exercised.
        MotionEvent event = MotionEvent.obtain(0, 0, action, 0, y, 0);
        grid.onTouchEvent(event);
        // Obtained events come from a shared pool, so each is recycled after use.
        event.recycle();
    }

    @Test
    public void gridHeaderAndFooterChangeStateOnPullAndLoadMore() {
        final List<String> calls = new ArrayList<>();
        MyGridView grid = new MyGridView(activity);
        grid.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1,
                new String[]{"a", "b"}));
        grid.setMyListViewListener(new MyGridView.IMygridViewListener() {
            @Override
            public void onRefresh() {
                calls.add("refresh");
            }

            @Override
            public void onLoadMore() {
                calls.add("loadMore");
            }
        });
        grid.stopRefresh();
        grid.setPullUpLoadEnable(true);
        TextView headerHint = (TextView) grid.getHeadView().findViewById(R.id.mylistview_header_hint_textview);
        TextView footerHint = (TextView) grid.getFootView().findViewById(R.id.mylistview_footer_hint_textview);
        View footerProgress = grid.getFootView().findViewById(R.id.mylistview_footer_progressbar);

        // Dragging down 100 px, from y 100 to 200, takes the header to its ready hint.
        touch(grid, MotionEvent.ACTION_DOWN, 100);
        touch(grid, MotionEvent.ACTION_MOVE, 200);
        assertEquals(activity.getString(R.string.mylistview_header_hint_ready), headerHint.getText().toString());
        // Releasing while ready switches the header to loading and calls onRefresh.
        touch(grid, MotionEvent.ACTION_UP, 200);
        assertEquals(activity.getString(R.string.mylistview_header_hint_loading), headerHint.getText().toString());
        // A second pull while the refresh runs starts no other.
        touch(grid, MotionEvent.ACTION_DOWN, 100);
        touch(grid, MotionEvent.ACTION_MOVE, 200);
        touch(grid, MotionEvent.ACTION_UP, 200);

        // Dragging up 100 px, from y 200 to 100, takes the footer to its ready hint.
        touch(grid, MotionEvent.ACTION_DOWN, 200);
        touch(grid, MotionEvent.ACTION_MOVE, 100);
        assertEquals(activity.getString(R.string.mylistview_footer_hint_ready), footerHint.getText().toString());
        // Releasing while ready shows the footer progress bar and calls onLoadMore.
        touch(grid, MotionEvent.ACTION_UP, 100);
        assertEquals(View.VISIBLE, footerProgress.getVisibility());
        // Nor does a tap on the footer while the load runs.
        grid.getFootView().performClick();
        // Ending the load hides the progress bar as INVISIBLE, not GONE.
        grid.stopLoadMore();
        assertEquals(View.INVISIBLE, footerProgress.getVisibility());
        // Each gesture fired exactly once despite the repeats made while loading.
        assertEquals(Arrays.asList("refresh", "loadMore"), calls);
    }

    @Test
    public void cutTimesCarryRoundedTenthsIntoTheSeconds() {
        // 1960 ms is 1.96 s, whose tenths round up to 2.0, shown as 02.0.
        assertEquals("02.0", VideoTimeUtil.getHMS(1960));
        // 59960 ms rounds to 60.0 s, which carries into a minute: 01:00.0.
        assertEquals("01:00.0", VideoTimeUtil.getHMS(59960));
    }
}
