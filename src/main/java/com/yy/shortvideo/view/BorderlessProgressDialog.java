/*
 * Uses the Dialog style for the window and sets the content in the constructor, so a new instance
 * only needs show().
 */
package com.yy.shortvideo.view;

import android.app.Dialog;
import android.content.Context;

import com.yy.shortvideo.R;

/**
 * A frameless spinning progress dialog (layout customprogress_dialog).
 */
public class BorderlessProgressDialog extends Dialog {

    public BorderlessProgressDialog(Context context) {
        super(context, R.style.Dialog);
        setContentView(R.layout.customprogress_dialog);
    }
}
