/*
 * Binds a list of video files to a grid: each cell inflates item_video and shows a thumbnail built
 * from the file at that position. The constructor keeps the caller's list by reference without
 * copying it, so the item count and each bind read whatever that list holds at the time.
 */
package com.pelvavex.chamiappslk.statussaver.ui.adapter;

import android.content.Context;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvavex.chamiappslk.statussaver.R;

import java.io.File;
import java.util.ArrayList;

/**
 * One grid item a video, showing the video's thumbnail.
 */
public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.ViewHolder> {

    private final ArrayList<File> videoFiles;
    private final Context context;
    private final String type;

    public VideoAdapter(ArrayList<File> videoFiles, Context context, String type) {
        this.videoFiles = videoFiles;
        this.context = context;
        this.type = type;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated against the parent with attachToRoot false, so the grid supplies layout params
        // while RecyclerView attaches the view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_video, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String path = videoFiles.get(position).getAbsolutePath();
        // The thumbnail is decoded on the main thread at every bind, from the absolute path at
        // MINI_KIND size; if no frame can be read, the bitmap is null and the cell shows nothing.
        holder.thumbnail.setImageBitmap(
                ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND));
    }

    @Override
    public int getItemCount() {
        return videoFiles.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        final ImageView thumbnail;

        ViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.img_thumbnail);
        }
    }
}
