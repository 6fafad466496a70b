/*
 * Lists playlist entry names and marks the entry at the current index with an "on" icon tinted by
 * stored color 4, giving all others a light gray "off" icon. Rows are inflated once, tinted with
 * text color 5 and cached in a holder. Recycled rows get a fresh icon and name on each bind, so
 * the mark follows the stored index.
 */
package com.quarovel.karasawa.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarovel.karasawa.R;
import com.quarovel.karasawa.entity.ColorDataManager;
import com.quarovel.karasawa.util.Constants;
import com.quarovel.karasawa.util.MyUtil;

import java.util.List;

public class PlaylistAdapter extends ArrayAdapter<String> implements Constants {
    
    
    private Context mContext;
    private LayoutInflater mInflater;
    
    /**
     * Position of the marked entry, compared with each row's position, so a value outside the list
     * marks no row.
     */
    private int mCurrentIndex;
    
    
    private static class ViewHolder {
        ImageView fileImage;
        TextView fileName;
    }
    
    
    public PlaylistAdapter(Context context, List<String> playlist, int currentIndex) {
        super(context, R.layout.list_playlist, playlist);
        mContext = context;
        mCurrentIndex = currentIndex;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        
        if(convertView == null) {
            convertView = mInflater.inflate(R.layout.list_playlist, parent, false);
            
            holder = new ViewHolder();
            holder.fileImage = convertView.findViewById(R.id.file_image);
            holder.fileName = convertView.findViewById(R.id.file_name);
            
            // Set only at inflation, so recycled rows keep the color they were created with.
            String fontColor = ColorDataManager.getColorData(mContext, 5);
            holder.fileName.setTextColor(Color.parseColor(fontColor));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        if(mCurrentIndex == position) {
            holder.fileImage.setBackground(
                    MyUtil.getColoredDrawable(mContext, R.drawable.ic_playlist_on,
                            4));
        } else {
            holder.fileImage.setBackground(
                    MyUtil.getColoredDrawableById(mContext, R.drawable.ic_playlist_off,
                            R.color.light_gray));
        }
        
        String item = getItem(position);
        holder.fileName.setText(item);
        
        return convertView;
    }
    
    
    /**
     * Only stores the index, and rows on screen change their icon when next bound, such as after
     * notifyDataSetChanged.
     */
    public void updateCurrentIndex(int index) {
        mCurrentIndex = index;
    }
    
    
}
