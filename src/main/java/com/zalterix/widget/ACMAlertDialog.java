/*
 * Adds a one-call addButton overload to the app's AlertDialog, taking an int text and a listener
 * and passing 0 as the middle argument.
 */
package com.zalterix.widget;

import android.content.Context;
import android.view.View;

import com.zalterix.util.dialog.AlertDialog;

/**
 * The app's alert dialog with plain buttons.
 */
public class ACMAlertDialog extends AlertDialog {

    public ACMAlertDialog(Context context) {
        super(context);
    }

    public void addButton(int text, View.OnClickListener listener) {
        addButton(text, 0, listener);
    }
}
