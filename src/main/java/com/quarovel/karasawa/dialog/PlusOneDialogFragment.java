/*
 * Shows a request for a +1, with a PlusOneButton pointing at the store page and a single button
 * that reports BUTTON_POSITIVE with the fragment's tag to the listener and then dismisses. onStart
 * colors that button after the dialog exists. setDialogListener must be called before the button
 * is tapped, because the click handler calls mDialogListener directly.
 */
package com.quarovel.karasawa.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.plus.PlusOneButton;
import com.quarovel.karasawa.R;
import com.quarovel.karasawa.entity.ColorDataManager;
import com.quarovel.karasawa.util.Constants;

/**
 * Dialog asking the user for a +1, with one button that reports DialogInterface.BUTTON_POSITIVE
 * to the listener under this fragment's tag.
 */
public class PlusOneDialogFragment extends DialogFragment implements Constants {
	/**
	 * 呼出元クラスで実装する事.<br>
	 * ダイアログの結果を呼び出し元の各オブジェクトに通知する.
	 */
	private DialogListener mDialogListener;

	/**
	 * ダイアログを新規作成.
	 *
	 * @param savedInstanceState the saved instance state
	 * @return Dialog
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final View view =
				View.inflate(getActivity(), R.layout.dialog_plus_one, null);

		PlusOneButton plusOneButton = view.findViewById(R.id.plus_one_button);
		// The second argument is the activity request code that PlusOneButton uses when it starts
		// its own +1 activity.
		plusOneButton.initialize("https://market.android.com/details?id=com.quarovel.karasawa", 1);

		//ダイアログのビルダー取得.
		CustomDialogBuilder builder =
				(CustomDialogBuilder) new CustomDialogBuilder(getActivity())
						.setIcon(R.drawable.ic_settings_write_review)
						.setTitle(getString(R.string.plus_one_request))
						.setMessage(getString(R.string.plus_one_request_message))
						.setCustomView(view)
						.setPositiveButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The button shows the cancel text but still reports
										// BUTTON_POSITIVE, so the caller tells this dialog apart
										// by its tag.
										mDialogListener
												.onDialogAction(getTag(), DialogInterface.BUTTON_POSITIVE);
										dismiss();
									}
								}
						);
		return builder.create();
	}

	/**
	 * ダイアログボタンの配色を設定.
	 */
	@Override
	public void onStart() {
		// AlertDialog.getButton returns null until the dialog is created, so the buttons are
		// looked up only after super.onStart.
		super.onStart();
		String colorFont = ColorDataManager.getColorData(getActivity(), 5); // フォントのカラーデータ
		String colorBackground =
				ColorDataManager.getColorData(getActivity(), 7); // 背景のカラーデータ

		// ボタンの配色を設定
		Button positiveButton =
				((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
		// Color.parseColor throws IllegalArgumentException if the stored string is not a color
		// format it accepts, such as "#RRGGBB".
		positiveButton.setBackgroundColor(Color.parseColor(colorBackground));
		positiveButton.setTextColor(Color.parseColor(colorFont));
	}

	public void setDialogListener(DialogListener dialogListener) {
		mDialogListener = dialogListener;
	}
}
