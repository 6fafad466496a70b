/*
 * Lets the user edit one stored color with red, green and blue seek bars. onCreateDialog loads the
 * color of the given type, sets each bar to its component divided by 5, and shows the color in a
 * palette and an RGB label. Moving any bar rebuilds the color from all three bars for the preview,
 * and releasing any bar saves the three progress values with ColorDataManager.putColorData. OK and
 * Cancel only pass the pressed button to the listener, since saving has already happened on
 * release.
 */
package com.quarovel.karasawa.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quarovel.karasawa.R;
import com.quarovel.karasawa.entity.ColorDataManager;
import com.quarovel.karasawa.util.Constants;

public class EditColorsDialogFragment extends DialogFragment implements Constants {
    
    
    /**
     * Must be set with setDialogListener before a button is pressed, because it isn't kept in the
     * arguments.
     */
    private DialogListener mDialogListener;
    
    /**
     * Which stored color is edited; it is both read and saved under this type.
     */
    private int mColorType;
    
    private TextView mRgb;
    private View mPalette;
    private SeekBar mRedSeekBar;
    private SeekBar mGreenSeekBar;
    private SeekBar mBlueSeekBar;
    
    
    /**
     * Values go in the arguments bundle, which the fragment gets back when the system recreates
     * it.
     */
    public static EditColorsDialogFragment newInstance(int colorType, int icon, String title) {
        EditColorsDialogFragment fragment = new EditColorsDialogFragment();
        Bundle args = new Bundle();
        args.putInt("colorType", colorType);
        args.putInt("icon", icon);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }
    
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments come from newInstance, and getArguments is null if the fragment was created
        // some other way.
        mColorType = getArguments().getInt("colorType");
        int icon = getArguments().getInt("icon");
        String title = getArguments().getString("title");
        
        String positiveBtn = getString(R.string.ok);
        String negativeBtn = getString(R.string.cancel);
        
        String dialogColor = ColorDataManager.getColorData(getActivity(), 5);
        
        View customView = View.inflate(getActivity(), R.layout.dialog_edit_colors, null);
        
        // Stored colors come back as strings for Color.parseColor.
        int color = Color.parseColor(
                ColorDataManager.getColorData(getActivity(), mColorType));
        
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        
        mRgb = customView.findViewById(R.id.rgb);
        // Shows the stored levels, which can differ by up to 4 per channel from what the bars
        // preview once moved.
        mRgb.setText(String.format(getString(R.string.rgb), red, green, blue));
        mRgb.setTextColor(Color.parseColor(dialogColor));
        
        mPalette = customView.findViewById(R.id.palette);
        mPalette.setBackgroundColor(color);
        
        // Each seek bar step covers 5 color levels
        mRedSeekBar = customView.findViewById(R.id.red_seek_bar);
        // Integer division drops the remainder: red 128 sets progress 25, which previews as 125,
        // while 255 maps exactly to 51.
        mRedSeekBar.setProgress(red / 5);
        // Each of the three listeners previews on every change and saves only when the touch ends,
        // so dragging doesn't write on every step.
        mRedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setColorData();
            }
            
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                // All three bars are read so the preview is the full color: progress 25, 0 and 51
                // gives levels 125, 0 and 255, and "#7d00ff".
                int newRed = progress * 5;
                int newGreen = mGreenSeekBar.getProgress() * 5;
                int newBlue = mBlueSeekBar.getProgress() * 5;
                
                String newColor = String.format(
                        "#%02x%02x%02x", newRed, newGreen, newBlue);
                mPalette.setBackgroundColor(Color.parseColor(newColor));
                // The label shows the levels, not the bar positions.
                mRgb.setText(String.format(getString(R.string.rgb),newRed, newGreen, newBlue));
            }
            
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // do nothing
            }
        });
        
        mGreenSeekBar = customView.findViewById(R.id.green_seek_bar);
        mGreenSeekBar.setProgress(green / 5);
        mGreenSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setColorData();
            }
            
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                // Same rebuild as for the red bar, with this bar giving green.
                int newRed = mRedSeekBar.getProgress() * 5;
                int newGreen = progress * 5;
                int newBlue = mBlueSeekBar.getProgress() * 5;
                
                String newColor = String.format(
                        "#%02x%02x%02x", newRed, newGreen, newBlue);
                mPalette.setBackgroundColor(Color.parseColor(newColor));
                mRgb.setText(String.format(getString(R.string.rgb),newRed, newGreen, newBlue));
            }
            
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // do nothing
            }
        });
        
        mBlueSeekBar = customView.findViewById(R.id.blue_seek_bar);
        mBlueSeekBar.setProgress(blue / 5);
        mBlueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setColorData();
            }
            
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                // Same rebuild, with this bar giving blue.
                int newRed = mRedSeekBar.getProgress() * 5;
                int newGreen = mGreenSeekBar.getProgress() * 5;
                int newBlue = progress * 5;
                
                String newColor = String.format(
                        "#%02x%02x%02x", newRed, newGreen, newBlue);
                mPalette.setBackgroundColor(Color.parseColor(newColor));
                mRgb.setText(String.format(getString(R.string.rgb),newRed, newGreen, newBlue));
            }
            
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // do nothing
            }
        });
        
        // Runs after all three bars are found, since it tints each one's thumb.
        setSeekBarColor();
        
        // getTag is the tag the fragment was shown with, so one listener can tell several dialogs
        // apart.
        return new CustomDialogBuilder(getActivity()).setIcon(icon)
                .setTitle(title).setCustomView(customView)
                .setPositiveButton(positiveBtn, (dialog, id) -> {
                    // The listener runs before dismiss, while the dialog is still shown.
                    mDialogListener.onDialogAction(getTag(), DialogInterface.BUTTON_POSITIVE);
                    dismiss();
                }).setNegativeButton(negativeBtn, (dialog, id) -> {
                    mDialogListener.onDialogAction(getTag(), DialogInterface.BUTTON_NEGATIVE);
                    dismiss();
                }).create();
    }
    
    
    @Override
    public void onStart() {
        // super.onStart shows the dialog, and before that getButton returns no buttons to recolor.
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
    
    
    public void setDialogListener(DialogListener listener) {
        mDialogListener = listener;
    }
    
    
    /**
     * Formats each resource color as hex and parses it back, so 0xff123456 becomes "#ff123456" and
     * then the same int. SRC_IN then paints the thumb's shape in that color. Context.getColor
     * needs API 23, so older versions use Resources.getColor.
     */
    private void setSeekBarColor() {
        String red, green, blue;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            red = String.format("#%1$x", getActivity().getColor(R.color.tomato));
            green = String.format("#%1$x", getActivity().getColor(R.color.lime_green));
            blue = String.format("#%1$x", getActivity().getColor(R.color.deep_sky_blue));
        } else {
            red = String.format("#%1$x", getResources().getColor(R.color.tomato));
            green = String.format("#%1$x", getResources().getColor(R.color.lime_green));
            blue = String.format("#%1$x", getResources().getColor(R.color.deep_sky_blue));
        }
        mRedSeekBar.getThumb().setColorFilter(Color.parseColor(red), PorterDuff.Mode.SRC_IN);
        mGreenSeekBar.getThumb().setColorFilter(Color.parseColor(green), PorterDuff.Mode.SRC_IN);
        mBlueSeekBar.getThumb().setColorFilter(Color.parseColor(blue), PorterDuff.Mode.SRC_IN);
    }
    
    
    /**
     * Passes the raw bar positions, not the levels shown in the preview, so red 125 is passed as
     * 25.
     */
    private void setColorData() {
        ColorDataManager.putColorData(getActivity(), mColorType,
                mRedSeekBar.getProgress(), mGreenSeekBar.getProgress(),
                mBlueSeekBar.getProgress());
    }
    
    
}
