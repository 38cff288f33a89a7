/*
 * Feeds a RecyclerView with one image per entry in a list of drawable resource ids, each shown in
 * an item_flasks row. The RecyclerView callbacks delegate to createHolder and bindHolder, which
 * inflate the row, cache its ImageView in ViewHolder and set the resource id for the bound
 * position.
 */
package com.ralsavik.tcm.fragments;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralsavik.tcm.R;

import java.util.List;

public class FlasksAdapter extends RecyclerView.Adapter{

    private Context context;
    /**
     * The caller's list is kept by reference. getItemCount and bindHolder read it live, so later
     * edits to the list need a notify call on the adapter before they show.
     */
    private List<Integer> imageIds;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because onCreateViewHolder returns only this adapter's ViewHolder.
        bindHolder((ViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public FlasksAdapter(Context context, List<Integer> imageIds) {
        this.imageIds = imageIds;
        this.context = context;
    }

    public ViewHolder createHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false so the RecyclerView adds the row itself, while passing the parent
        // lets the row's layout params resolve.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_flasks, parent,false);
        return new ViewHolder(itemView);
    }

    public void bindHolder(com.ralsavik.tcm.fragments.FlasksAdapter.ViewHolder holder, int position) {
        int id = imageIds.get(position);
        holder.flaskImage.setImageResource(id);
    }

    @Override
    public int getItemCount() {
        return imageIds.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView flaskImage;

        public ViewHolder(View itemView) {
            super(itemView);
            flaskImage = (ImageView)itemView.findViewById(R.id.flask_image);
        }
    }

}
