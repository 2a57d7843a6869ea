/*
 * Shows a full-width menu with cancel and OK buttons over a dimmed activity. showAtLocation lowers
 * the activity window's alpha to 0.5 before showing, and dismiss sets it back to 1, so showing and
 * closing must go through these overrides. Cancel dismisses the popup. OK gets no listener here,
 * so callers attach one through getOkButton.
 */
package com.yy.shortvideo.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;

import com.yy.shortvideo.R;

public class MenuPopupWindow extends PopupWindow {
    protected Activity mContentActivity;
    protected Button mBtnCancel;
    protected Button mBtnOk;

    @SuppressWarnings("deprecation")
    public MenuPopupWindow(Activity context) {
        super(context);
        
        this.mContentActivity = context;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.popup_menu_window, null);
        mBtnCancel = (Button) v.findViewById(R.id.sv_button_cancel);
        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mBtnOk = (Button) v.findViewById(R.id.sv_button_ok);
        setContentView(v);
        // Window width
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // Window height
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Touch available
        setFocusable(true);
        // With a background drawable set, a touch outside the popup dismisses it, which runs the
        // overridden dismiss and restores the alpha.
        setOutsideTouchable(true);
        setAnimationStyle(R.style.ShareAnimation);
        ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
        setBackgroundDrawable(dw);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        
        WindowManager.LayoutParams lp = mContentActivity.getWindow().getAttributes();
        lp.alpha = 1f;
        mContentActivity.getWindow().setAttributes(lp);
    }

    /**
     * Does nothing if the OK button was not found in the layout.
     */
    public void setOkButtonText(String text) {
        if (mBtnOk != null) {
            mBtnOk.setText(text);
        }
    }
    
    public Button getOkButton() {
        return mBtnOk;
    }

    /**
     * The dim is applied before the popup is shown. Only this show method is overridden, so
     * showing the popup another way leaves the activity undimmed.
     */
    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        WindowManager.LayoutParams lp = mContentActivity.getWindow().getAttributes();
        lp.alpha = 0.5f;
        mContentActivity.getWindow().setAttributes(lp);
        super.showAtLocation(parent, gravity, x, y);
    }
}
