/*
 * Binds a list of image path strings to grid cells. onCreateViewHolder inflates gallery_item, and
 * onBindViewHolder has Glide load the path at that position into the cell's ImageView. It also
 * sets a click listener that first calls the PhotoListener and then starts FullView with the path
 * under the extra img_id, so the listener always runs before the activity starts.
 */
package com.valsanor.generator.qrcodeimage;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * Shows each image path of Galeri's list as a grid cell. A tap hands the path to the listener and
 * opens it full size in FullView.
 */
public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder> {

    private final Context context;
    /**
     * Held by reference, not copied, so getItemCount reads the caller's list as it is now.
     */
    private final List<String> images;
    private final PhotoListener photoListener;

    public GalleryAdapter(Context context, List<String> images, PhotoListener photoListener) {
        this.context = context;
        this.images = images;
        this.photoListener = photoListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the view to its parent itself, while
        // passing the parent still lets gallery_item's layout params apply.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.gallery_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Read once, so the listener opens the path bound here; rebinding the holder replaces the
        // listener with one for the new position.
        String image = images.get(position);
        Glide.with(context).load(image).into(holder.image);
        holder.itemView.setOnClickListener(view -> {
            photoListener.onPhotoClick(image);
            context.startActivity(new Intent(context, FullView.class).putExtra("img_id", image));
        });
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            // Looked up once per holder so that each bind avoids searching the view tree.
            image = itemView.findViewById(R.id.image);
        }
    }

    public interface PhotoListener {
        void onPhotoClick(String path);
    }
}
