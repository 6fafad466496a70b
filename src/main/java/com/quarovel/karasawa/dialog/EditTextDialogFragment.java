/*
 * Shows a message and a prefilled text field, and on OK passes the trimmed text to the listener
 * under the fragment's tag. Cancel only closes the dialog. While the field has focus, the soft
 * keyboard is kept visible, and onStart recolors both buttons once the dialog is shown.
 */
package com.quarovel.karasawa.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quarovel.karasawa.R;
import com.quarovel.karasawa.entity.ColorDataManager;
import com.quarovel.karasawa.util.Constants;

public class EditTextDialogFragment extends DialogFragment implements Constants {
    
    
    /**
     * Kept so the focus listener can reach the dialog's window.
     */
    private AlertDialog mAlertDialog;
    private DialogListener mDialogListener;
    
    
    public static EditTextDialogFragment newInstance(int icon, String title,
            String hint, String initialValue) {
        EditTextDialogFragment fragment = new EditTextDialogFragment();
        Bundle args = new Bundle();
        args.putInt("icon", icon);
        args.putString("title", title);
        // The hint is stored here and later shown as the message text above the field.
        args.putString("message", hint);
        args.putString("text", initialValue);
        fragment.setArguments(args);
        return fragment;
    }
    
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int icon = getArguments().getInt("icon");
        String title = getArguments().getString("title");
        String message = getArguments().getString("message");
        String text = getArguments().getString("text");
        
        String positiveBtn = getString(R.string.ok);
        String negativeBtn = getString(R.string.cancel);
        
        // A missing initial value becomes an empty field.
        if(text == null || text.isEmpty()) {
            text = "";
        }
        
        String fontColor = ColorDataManager.getColorData(getActivity(), 5);
        String message_color = ColorDataManager.getColorData(getActivity(), 6);
        
        View customView = View.inflate(getActivity(), R.layout.dialog_edit_text, null);
        
        TextView textView = customView.findViewById(R.id.message);
        textView.setText(message);
        textView.setTextColor(Color.parseColor(message_color));
        
        final EditText editText = customView.findViewById(R.id.edit_text);
        editText.setTextColor(Color.parseColor(fontColor));
        editText.setText(text);
        // Puts the cursor after the initial text.
        editText.setSelection(editText.length());
        
        AlertDialog.Builder builder = new CustomDialogBuilder(getActivity()).setIcon(icon)
                .setTitle(title).setCustomView(customView)
                .setPositiveButton(positiveBtn, (dialog, which) -> {
                    // Trims before passing, so "  Rock " arrives as "Rock" and text of only spaces
                    // arrives empty.
                    mDialogListener.onDialogAction(getTag(), editText.getText().toString().trim());
                    dismiss();
                }).setNegativeButton(negativeBtn, null);
        // Registered before mAlertDialog is assigned, which works because focus can only arrive
        // once the created dialog is shown.
        editText.setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus && mAlertDialog.getWindow() != null) {
                mAlertDialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
        mAlertDialog = builder.create();
        
        return mAlertDialog;
    }
    
    
    @Override
    public void onStart() {
        // super.onStart shows the dialog, so the buttons exist when they are recolored below.
        super.onStart();
        
        String fontColor = ColorDataManager.getColorData(getActivity(), 5);
        String dialogColor = ColorDataManager.getColorData(getActivity(), 7);
        Button positiveButton = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        Button negativeButton = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE);
        positiveButton.setBackgroundColor(Color.parseColor(dialogColor));
        negativeButton.setBackgroundColor(Color.parseColor(dialogColor));
        
        positiveButton.setTextColor(Color.parseColor(fontColor));
        negativeButton.setTextColor(Color.parseColor(fontColor));
    }
    
    
    /**
     * Must be called before OK is pressed, because the listener isn't kept in the arguments.
     */
    public void setDialogListener(DialogListener listener) {
        mDialogListener = listener;
    }
    
    
}
