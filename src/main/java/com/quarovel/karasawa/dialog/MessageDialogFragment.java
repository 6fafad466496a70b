/*
 * Builds a themed message dialog from values stored in the arguments Bundle. The five-argument
 * factory leaves the button labels unset, and onCreateDialog then falls back to the OK and cancel
 * strings. Dialog type 1 adds a negative button. Each button sends the fragment tag and a
 * Dialog.BUTTON_* constant to the listener, then closes the dialog. onStart recolours both buttons
 * from ColorDataManager once the dialog is shown.
 */
package com.quarovel.karasawa.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;

import com.quarovel.karasawa.R;
import com.quarovel.karasawa.entity.ColorDataManager;
import com.quarovel.karasawa.util.Constants;

public class MessageDialogFragment extends DialogFragment implements Constants {

    private DialogListener mDialogListener;

    public MessageDialogFragment() {
    }

    public static MessageDialogFragment newInstance(int dialogType, int icon, String title, String message) {
        MessageDialogFragment fragment = new MessageDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", dialogType);
        bundle.putInt("icon", icon);
        bundle.putString("title", title);
        bundle.putString("message", message);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Does the same as the shorter factory but also stores custom labels for the positive and
     * negative buttons.
     */
    public static MessageDialogFragment newInstance(int type, int icon, String title, String message,
                                                    String positiveText, String negativeText) {
        MessageDialogFragment fragment = new MessageDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putInt("icon", icon);
        bundle.putString("title", title);
        bundle.putString("message", message);
        bundle.putString("positiveTitle", positiveText);
        bundle.putString("negativeTitle", negativeText);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int dialogType = getArguments().getInt("type");
        int iconId = getArguments().getInt("icon");
        String title = getArguments().getString("title");
        String message = getArguments().getString("message");
        String positive = getArguments().getString("positiveTitle");
        String negative = getArguments().getString("negativeTitle");

        // The labels are null when the shorter factory was used. Null and empty labels both fall
        // back to the string resources, so a button is never left without text.
        if (positive == null || positive.isEmpty()) {
            positive = getString(R.string.ok);
        }

        if (negative == null || negative.isEmpty()) {
            negative = getString(R.string.cancel);
        }

        CustomDialogBuilder builder = (CustomDialogBuilder) new CustomDialogBuilder(getActivity())
                .setIcon(iconId)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, (dialogInterface, which) -> {
                    // The listener receives the fixed constant Dialog.BUTTON_POSITIVE, not the
                    // which argument, so callers can compare it against the Dialog constants.
                    mDialogListener.onDialogAction(getTag(), Dialog.BUTTON_POSITIVE);
                    dismiss();
                });

        // type 1 shows a negative button as well
        if (dialogType == 1) {
            // Only type 1 gets this button. For every other type, the dialog offers a single
            // confirm action.
            builder.setNegativeButton(negative, (dialogInterface, which) -> {
                mDialogListener.onDialogAction(getTag(), Dialog.BUTTON_NEGATIVE);
                dismiss();
            });
        }

        return builder.create();
    }

    @Override
    public void onStart() {
        // The buttons exist only after super.onStart has shown the dialog, so the colour lookups
        // and getButton calls must come after it.
        super.onStart();
        // 5: primary text color, 7: background color
        String colorTextPrimary = ColorDataManager.getColorData(getActivity(), 5);
        String colorButton = ColorDataManager.getColorData(getActivity(), 7);

        Button positiveButton = ((AlertDialog)getDialog()).getButton(Dialog.BUTTON_POSITIVE);
        Button negativeButton = ((AlertDialog)getDialog()).getButton(Dialog.BUTTON_NEGATIVE);

        positiveButton.setBackgroundColor(Color.parseColor(colorButton));
        // The negative button is styled even when the type is not 1 and no negative button was
        // set.
        negativeButton.setBackgroundColor(Color.parseColor(colorButton));
        positiveButton.setTextColor(Color.parseColor(colorTextPrimary));
        negativeButton.setTextColor(Color.parseColor(colorTextPrimary));
    }

    /**
     * This must be called before the user presses a button, since the click handlers use
     * mDialogListener directly.
     */
    public void setDialogListener(DialogListener listener) {
        mDialogListener = listener;
    }
}
