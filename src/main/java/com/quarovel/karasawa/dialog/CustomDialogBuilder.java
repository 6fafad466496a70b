/*
 * An AlertDialog.Builder whose overrides only narrow the return type, so that setCustomView can
 * follow setIcon, setTitle or setMessage in one chain.
 */
package com.quarovel.karasawa.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import com.quarovel.karasawa.util.Constants;

/**
 * An AlertDialog.Builder whose setters return this type, so that the dialog fragments can chain
 * setCustomView after them.
 */
public class CustomDialogBuilder extends AlertDialog.Builder implements Constants {

    public CustomDialogBuilder(Context context) {
        super(context);
    }

    @Override
    public CustomDialogBuilder setIcon(int iconId) {
        super.setIcon(iconId);
        return this;
    }

    @Override
    public CustomDialogBuilder setTitle(CharSequence title) {
        super.setTitle(title);
        return this;
    }

    @Override
    public CustomDialogBuilder setMessage(CharSequence message) {
        super.setMessage(message);
        return this;
    }

    /**
     * Hands the view to setView as the dialog's content and returns this so the chain goes on.
     */
    public CustomDialogBuilder setCustomView(View view) {
        super.setView(view);
        return this;
    }
}
