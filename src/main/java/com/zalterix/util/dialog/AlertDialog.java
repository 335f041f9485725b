/*
 * Builds a dialog with no title bar entirely in code. A padded vertical layout holds the message
 * on top and an end-aligned row below. addButton appends to that row in call order, so in
 * left-to-right layouts the first button added is the leftmost.
 */
package com.zalterix.util.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A message over a row of buttons. Clicking a button runs its listener, then closes the dialog.
 */
public class AlertDialog extends Dialog {
    private final TextView message;
    private final LinearLayout buttons;

    public AlertDialog(Context context) {
        super(context);
        // requestWindowFeature must come before setContentView, which the constructor calls last.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 16dp in pixels, e.g. 48 px at density 3.0; the bottom edge gets half of that, 24 px.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad / 2);
        message = new TextView(context);
        layout.addView(message);
        buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        // END puts the buttons on the right in left-to-right layouts and on the left in
        // right-to-left ones.
        buttons.setGravity(Gravity.END);
        layout.addView(buttons);
        setContentView(layout);
    }

    public void setMessage(int resId) {
        message.setText(resId);
    }

    /**
     * style is the caller's button style; every button is drawn the same here. A null listener
     * makes a button that only closes the dialog.
     */
    public void addButton(int text, int style, final View.OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs while the dialog is still showing. dismiss follows in every
                // case, so a listener cannot keep the dialog open.
                if (listener != null) {
                    listener.onClick(v);
                }
                dismiss();
            }
        });
        buttons.addView(button);
    }
}
