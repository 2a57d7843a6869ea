/*
 * The Builder collects resource ids and listeners; create() applies the layout, picks a button
 * panel and wires the chosen buttons. A zero id means "unset" throughout. The dialog class itself
 * adds nothing beyond the Dialog style.
 */
package com.yy.shortvideo.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.yy.shortvideo.R;

/**
 * A message dialog in the app's own look (layout alert_dialog). With only a positive button it
 * shows the one-button panel, otherwise the two-button panel. A button calls its listener with
 * BUTTON_POSITIVE or BUTTON_NEGATIVE; the listener dismisses the dialog.
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context, R.style.Dialog);
    }

    public static class Builder {

        private final Context mContext;
        private int mMessageId;
        private int mPositiveTextId;
        private int mNegativeTextId;
        private DialogInterface.OnClickListener mPositiveListener;
        private DialogInterface.OnClickListener mNegativeListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setMessage(int messageId) {
            mMessageId = messageId;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            mPositiveTextId = textId;
            mPositiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            mNegativeTextId = textId;
            mNegativeListener = listener;
            return this;
        }

        /**
         * Each call builds a new dialog from the current fields, so one Builder can produce
         * several dialogs.
         */
        public CustomDialog create() {
            final CustomDialog dialog = new CustomDialog(mContext);
            dialog.setContentView(R.layout.alert_dialog);
            // A zero message id leaves the layout's own text in place.
            if (mMessageId != 0) {
                ((TextView) dialog.findViewById(R.id.alertText)).setText(mMessageId);
            }
            // Only the negative text id picks the panel: setNegativeButton(0, listener) still
            // gives one button, and that listener is never wired. The hidden panel is GONE, so it
            // takes no space.
            boolean twoButtons = mNegativeTextId != 0;
            dialog.findViewById(R.id.btn_panel_twobuttons).setVisibility(twoButtons ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.btn_panel_onebutton).setVisibility(twoButtons ? View.GONE : View.VISIBLE);
            if (twoButtons) {
                // In the two-button panel, positive goes to the right button and negative to the
                // left.
                bind(dialog, (Button) dialog.findViewById(R.id.btnRight), mPositiveTextId,
                        mPositiveListener, DialogInterface.BUTTON_POSITIVE);
                bind(dialog, (Button) dialog.findViewById(R.id.btnLeft), mNegativeTextId,
                        mNegativeListener, DialogInterface.BUTTON_NEGATIVE);
            } else {
                bind(dialog, (Button) dialog.findViewById(R.id.btn_center), mPositiveTextId,
                        mPositiveListener, DialogInterface.BUTTON_POSITIVE);
            }
            return dialog;
        }

        /**
         * A text id of 0 keeps the button's layout text. A null listener leaves a button that does
         * nothing, and the dialog stays open. which is fixed per button, so one listener can serve
         * both buttons and tell them apart.
         */
        private void bind(final CustomDialog dialog, Button button, int textId,
                          final DialogInterface.OnClickListener listener, final int which) {
            if (textId != 0) {
                button.setText(textId);
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    }
                }
            });
        }
    }
}
