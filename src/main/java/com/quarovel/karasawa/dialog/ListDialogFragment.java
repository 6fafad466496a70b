/*
 * Shows a list dialog. newInstance stores an icon, a title and a copy of the string list in the
 * arguments Bundle. onCreateDialog reads them back, fills a ListView through ListDialogAdapter and
 * wraps it in a CustomDialogBuilder dialog that has one button, labelled with the cancel text.
 * Tapping a row sends the fragment tag and the row position to the listener, then closes the
 * dialog. onStart then recolours that button from the saved theme colours.
 */
package com.quarovel.karasawa.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.quarovel.karasawa.R;
import com.quarovel.karasawa.adapter.ListDialogAdapter;
import com.quarovel.karasawa.entity.ColorDataManager;
import com.quarovel.karasawa.util.Constants;

import java.util.ArrayList;
import java.util.List;

public class ListDialogFragment extends DialogFragment implements Constants {

    private DialogListener mDialogListener;

    public ListDialogFragment() {
    }

    public static ListDialogFragment newInstance(int iconId, String title, List<String> lists) {
        ListDialogFragment fragment = new ListDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("icon", iconId);
        bundle.putString("title", title);
        // putStringArrayList needs an ArrayList, so the list is copied; later changes to the
        // caller's list do not reach the dialog.
        bundle.putStringArrayList("list", new ArrayList<>(lists));
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This expects the fragment to have been built through newInstance, so that the arguments
        // Bundle and its keys are present.
        int iconId = getArguments().getInt("icon");
        String title = getArguments().getString("title");
        String cancel = getString(R.string.cancel);

        View alertDialogView = View.inflate(getActivity(), R.layout.dialog_list, null);

        ListView listView = alertDialogView.findViewById(R.id.list_view);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // position is the row index the ListView reports. The listener must be set before any
            // row is tapped, because it is called with no null check.
            mDialogListener.onDialogAction(getTag(), position);
            dismiss();
        });

        listView.setAdapter(new ListDialogAdapter(getActivity(), getArguments().getStringArrayList("list")));

        // The positive button gets a null listener, so pressing it only closes the dialog and
        // never calls the listener.
        return new CustomDialogBuilder(getActivity())
                .setIcon(iconId)
                .setTitle(title)
                .setCustomView(alertDialogView)
                .setPositiveButton(cancel, null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // 5: primary text color, 7: background color
        String colorTextPrimary = ColorDataManager.getColorData(getActivity(), 5);
        String colorButton = ColorDataManager.getColorData(getActivity(), 7);

        // DialogFragment.onStart shows the dialog, so by this point getButton returns the created
        // button rather than null.
        Button positiveButton = ((AlertDialog)getDialog()).getButton(Dialog.BUTTON_POSITIVE);

        // Color.parseColor throws IllegalArgumentException if the stored colour string is not a
        // valid hex colour.
        positiveButton.setBackgroundColor(Color.parseColor(colorButton));
        positiveButton.setTextColor(Color.parseColor(colorTextPrimary));
    }

    public void setDialogListener(DialogListener listener) {
        mDialogListener = listener;
    }
}
