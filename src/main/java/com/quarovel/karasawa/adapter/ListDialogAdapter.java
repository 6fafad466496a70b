/*
 * Shows each string of the list as one TextView row inflated from list_dialog, in the color stored
 * for color type 5.
 */
package com.quarovel.karasawa.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quarovel.karasawa.R;
import com.quarovel.karasawa.entity.ColorDataManager;
import com.quarovel.karasawa.util.Constants;

import java.util.List;

/**
 * Adapter for the rows of a list dialog, drawn in the primary text color.
 */
public class ListDialogAdapter extends ArrayAdapter<String> implements Constants {


    private LayoutInflater mInflater;


    public ListDialogAdapter(Context context, List<String> list) {
        super(context, R.layout.list_dialog, list);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView;
        // The color is applied only when a row is inflated; a recycled row keeps the color it got
        // then.
        if(convertView == null) {
            // attachToRoot is false because the list view adds the returned row itself.
            textView = (TextView) mInflater.inflate(R.layout.list_dialog, parent, false);
            String fontColor = ColorDataManager.getColorData(getContext(), 5);
            textView.setTextColor(Color.parseColor(fontColor));
        } else {
            textView = (TextView) convertView;
        }
        textView.setText(getItem(position));
        return textView;
    }


}
