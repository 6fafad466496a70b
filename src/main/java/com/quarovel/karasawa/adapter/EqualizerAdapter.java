/*
 * Shows a list of equalizer preset names, using one row layout for both the normal and the
 * drop-down views. A row is inflated only when no recycled view is offered. Its text view is then
 * found once, tinted with stored color 9 and cached in a holder kept as the view's tag. Recycled
 * rows reuse that holder and only get their new text.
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

public class EqualizerAdapter extends ArrayAdapter<String> implements Constants {
    
    
    /**
     * Caches the row's text view so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        TextView preset;
    }
    
    
    private LayoutInflater mInflater;
    
    
    public EqualizerAdapter(Context context, List<String> equalizerPresets) {
        super(context, R.layout.list_equalizer, equalizerPresets);
        // Fetched once here and reused for every inflated row.
        mInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }
    
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        
        if(convertView == null) {
            convertView = mInflater.inflate(R.layout.list_equalizer, parent, false);
            
            holder = new ViewHolder();
            holder.preset = convertView.findViewById(R.id.preset);
            
            // Read only when a row is first inflated, so a color change shows only on rows
            // inflated after it.
            String colorData = ColorDataManager.getColorData(getContext(), 9);
            holder.preset.setTextColor(Color.parseColor(colorData));
            convertView.setTag(holder);
        } else {
            // The tag is the holder set when this view was inflated.
            holder = (ViewHolder) convertView.getTag();
        }
        
        String item = getItem(position);
        holder.preset.setText(item);
        
        return convertView;
    }
    
    
    /**
     * Same steps as getView, for rows of the drop-down list.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        
        if(convertView == null) {
            convertView = mInflater.inflate(R.layout.list_equalizer, parent, false);
            
            holder = new ViewHolder();
            holder.preset = convertView.findViewById(R.id.preset);
            
            String colorData = ColorDataManager.getColorData(getContext(), 9);
            holder.preset.setTextColor(Color.parseColor(colorData));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        String item = getItem(position);
        holder.preset.setText(item);
        
        return convertView;
    }
    
    
}
