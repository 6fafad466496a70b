/*
 * Fills each row of a file list with a name, details, a pin mark and either a type icon or a
 * thumbnail. getView reads the display settings from the default shared preferences on every call,
 * then fills an inflated or recycled row through a cached holder. Type 1 entries show how many of
 * their entries count as media, and other entries show duration, size and modification time. When
 * thumbnails are on, a video's thumbnail is looked up on a new thread by a ThumbnailHandler, which
 * posts back to the thread that called getView and checks the row's tag before drawing.
 */
package com.quarovel.karasawa.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarovel.karasawa.R;
import com.quarovel.karasawa.entity.ColorDataManager;
import com.quarovel.karasawa.entity.SearchFileManager;
import com.quarovel.karasawa.entity.VideoDataManager;
import com.quarovel.karasawa.util.Constants;
import com.quarovel.karasawa.util.MyUtil;

import java.io.File;
import java.util.List;

public class MainAdapter extends ArrayAdapter<File> implements Constants {
    
    
    /**
     * Kept for preferences, strings, colors and the thumbnail lookups.
     */
    private Context mContext;
    private LayoutInflater mInflater;
    
    
    /**
     * Caches the row's views and is kept as the row view's tag.
     */
    private static class ViewHolder {
        ImageView fileImage;
        ImageView fileThumbnail;
        TextView fileName;
        TextView fileSize;
        TextView fileLastModified;
        ImageView markPin;
    }
    
    
    /**
     * Loads one video thumbnail away from the calling thread: run does the media store query on a
     * worker thread, then a message brings the result back to this handler's thread for drawing.
     * It is created in getView, so it is bound to that thread's looper, and each instance serves
     * one lookup.
     */
    private static class ThumbnailHandler extends Handler implements Runnable {
        
        
        private Context mContext;
        private File mFile;
        private ViewHolder mViewHolder;
        /**
         * Written by run on the worker thread and read in handleMessage only after the message run
         * sends, so the message orders the two.
         */
        private Bitmap mBitmap;
        
        
        private ThumbnailHandler(Context context, File file, ViewHolder holder) {
            mContext = context;
            mFile = file;
            mViewHolder = holder;
        }
        
        
        @Override
        public void handleMessage(Message msg) {
            // A null bitmap means no thumbnail was found, and the black background set in getView
            // stays. A row rebound to another file since then keeps its own.
            if(msg.what == 0 && mBitmap != null && mFile.equals(mViewHolder.fileThumbnail.getTag())) {
                BitmapDrawable drawable = new BitmapDrawable(mContext.getResources(), mBitmap);
                mViewHolder.fileThumbnail.setBackground(drawable);
            }
        }
        
        
        /**
         * Looks up the video's media store id by its exact path, then asks for the small thumbnail
         * of that id. Whether or not a row is found, message 0 follows once the cursor is closed;
         * with no row, mBitmap stays null.
         */
        @Override
        public void run() {
            ContentResolver contentResolver = mContext.getContentResolver();
            String[] projection = {MediaStore.Video.Media._ID};
            String selection = MediaStore.Video.Media.DATA + " = ?";
            String[] selectionArgs = {mFile.getPath()};
            Cursor cursor = contentResolver.query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection,
                    selectionArgs, null);
            if(cursor != null) {
                if(cursor.moveToFirst()) {
                    long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                    mBitmap = MediaStore.Video.Thumbnails.getThumbnail(
                            contentResolver, id, MediaStore.Video.Thumbnails.MINI_KIND, null);
                }
                cursor.close();
                sendEmptyMessage(0);
            } else {
                // With no cursor, nothing is posted back, and the row's thumbnail stays as getView
                // left it.
                MyUtil.insertThumbnail(mContext, mFile);
            }
        }
        
        
    }
    
    
    public MainAdapter(Context context, List<File> fileList) {
        super(context, R.layout.list_main, fileList);
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;
        
        if(convertView == null) {
            view = mInflater.inflate(R.layout.list_main, parent, false);
            
            holder = new ViewHolder();
            holder.fileImage = view.findViewById(R.id.file_image);
            holder.fileThumbnail = view.findViewById(R.id.file_thumbnail);
            holder.fileName = view.findViewById(R.id.file_name);
            holder.fileSize = view.findViewById(R.id.file_size);
            holder.fileLastModified = view.findViewById(R.id.file_last_modified);
            holder.markPin = view.findViewById(R.id.mark_pin);
            view.setTag(holder);
        } else {
            view = convertView;
            // Reuses the holder stored as the tag when this view was inflated.
            holder = (ViewHolder) convertView.getTag();
        }
        
        File file = getItem(position);
        if(file != null) {
            holder.fileName.setText(file.getName());
            
            // Settings are read again for every row, so a change shows on the next redraw without
            // rebuilding the adapter.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                    mContext);
            boolean isMusicEnabled = prefs.getBoolean("key_music_file", false);
            String markedPath = prefs.getString("key_last_file_path", null);
            boolean isThumbnailEnabled = prefs.getBoolean(
                    "key_show_thumbnails", true);
            
            int fileType = MyUtil.getFileType(file);
            
            // Type 1 entries are listed as folders, and all other types take the file branch.
            if(fileType == 1) {
                String[] listStrings = file.list();
                int managedFilesCount = 0;
                
                // Counts type 2 entries, and type 3 only when music files are enabled. For
                // example, 3 videos and 2 music files give 3, or 5 with music on. A folder that
                // can't be read counts 0.
                for(String name : listStrings != null ? listStrings : new String[0]) {
                    int type = MyUtil.getFileType(name);
                    if(type == 2 || (isMusicEnabled && type == 3)) {
                        managedFilesCount++;
                    }
                }
                
                // With 4 counted entries this reads "4 " followed by the item string.
                String fileSize = managedFilesCount + " "
                        + mContext.getString(R.string.item);
                holder.fileSize.setText(fileSize);
                holder.fileLastModified.setText("");
                
                // Pin the folder that holds the last saved file
                if(markedPath != null) {
                    File savedFile = new File(markedPath);
                    // Matches only the folder that directly holds the saved file, e.g. a saved
                    // /a/b/c.mp4 pins /a/b but not /a.
                    if(file.getPath().equals(savedFile.getParent())) {
                        holder.markPin.setVisibility(View.VISIBLE);
                    } else {
                        holder.markPin.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                // Details read as the duration, " / ", then the formatted size, and the date shows
                // year/month/day and hour:minute.
                String duration = VideoDataManager.getVideoDuration(
                        mContext, file.getPath());
                String fileLength = duration + " / "
                        + MyUtil.getFileSize(file.length());
                String fileLastModified = (String) DateFormat.format("yyyy/MM/dd kk:mm",
                        file.lastModified());
                
                holder.fileSize.setText(fileLength);
                holder.fileLastModified.setText(fileLastModified);
                
                // Pin the last saved file
                if(markedPath != null && file.getPath().equals(markedPath)) {
                    holder.markPin.setVisibility(View.VISIBLE);
                } else {
                    holder.markPin.setVisibility(View.INVISIBLE);
                }
            }
            
            // Colors 5 and 6 and tint 4 are read on every bind, so recycled rows pick up color
            // changes.
            String fontColor = ColorDataManager.getColorData(mContext, 5);
            String fontColorGray = ColorDataManager.getColorData(mContext, 6);
            
            holder.fileName.setTextColor(Color.parseColor(fontColor));
            holder.fileSize.setTextColor(Color.parseColor(fontColorGray));
            holder.fileLastModified.setTextColor(Color.parseColor(fontColorGray));
            
            holder.markPin.setBackground(
                    MyUtil.getColoredDrawable(mContext, R.drawable.ic_mark_pin,
                            4));
            
            // Any type other than 2 or 3 keeps the folder icon.
            int resources = R.drawable.ic_file_type_folder;
            if(fileType == 2) {
                resources = R.drawable.ic_file_type_video;
            } else if(fileType == 3) {
                resources = R.drawable.ic_file_type_music;
            }
            holder.fileImage.setBackground(
                    MyUtil.getColoredDrawable(mContext, resources, 4));
            
            if(isThumbnailEnabled) {
                holder.fileImage.setVisibility(View.GONE);
                holder.fileThumbnail.setVisibility(View.VISIBLE);
                
                // A folder shows the thumbnail of the first file the search returns for its path,
                // and that file's type decides what follows.
                if(fileType == 1) {
                    String basePath = file.getPath();
                    List<File> fileList = SearchFileManager.searchFiles(mContext, basePath);
                    file = fileList.get(0);
                    fileType = MyUtil.getFileType(file);
                }
                
                // The tag names the file this row now shows, and handleMessage drops a thumbnail
                // that arrives after the row is rebound to another file.
                holder.fileThumbnail.setTag(file);
                if(fileType == 2) {
                    // A new thread is started per bind, so a fast scroll can start many lookups,
                    // and results for files the row no longer shows are dropped.
                    Thread thread = new Thread(
                            new ThumbnailHandler(mContext, file, holder));
                    thread.start();
                    
                    holder.fileImage.setVisibility(View.GONE);
                    holder.fileThumbnail.setVisibility(View.VISIBLE);
                    
                    // The black background is set after the thread starts, yet it can't cover the
                    // thumbnail, because handleMessage runs on this same thread only after getView
                    // returns. Context.getColor exists from API 23, and older versions use
                    // Resources.getColor.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        holder.fileThumbnail.setBackgroundColor(
                                mContext.getColor(R.color.black));
                    } else {
                        holder.fileThumbnail.setBackgroundColor(
                                mContext.getResources().getColor(R.color.black));
                    }
                } else if(fileType == 3) {
                    holder.fileThumbnail.setBackground(
                            MyUtil.getColoredDrawable(mContext, R.drawable.ic_thumbnail_music,
                                    4));
                }
            } else {
                // With thumbnails off, only the type icon shows.
                holder.fileImage.setVisibility(View.VISIBLE);
                holder.fileThumbnail.setVisibility(View.GONE);
            }
        }
        
        return view;
    }
    
    
}
