/*
 * Binds a list of ItemChange entries to RecyclerView rows and passes clicks on each row's play and
 * save icons back to the caller through ActionResult. onBindViewHolder draws the icon, the name
 * and a play or pause image from each item's isPlay flag. Holder only reports the tapped row's
 * position and never changes the list itself. To switch an icon, the listener must update the
 * item's flag in the same list and notify the adapter.
 */
package com.ixralia.voice.aroundsound.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixralia.voice.aroundsound.R;
import com.ixralia.voice.aroundsound.item.ItemChange;

import java.util.ArrayList;

public class ActionAdapter extends RecyclerView.Adapter<ActionAdapter.Holder> {
    /**
     * Holds the list passed to the constructor, not a copy, so outside edits show up only after a
     * notify call.
     */
    private ArrayList<ItemChange> arr;
    private ActionResult actionResult;

    public ActionAdapter(ArrayList<ItemChange> arr, ActionResult actionResult) {
        this.actionResult = actionResult;
        this.arr = arr;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each new holder gets the same ActionResult, so every row reports to one listener.
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_change,parent,false),actionResult);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        ItemChange item = arr.get(position);
        holder.im.setImageResource(item.getImage());
        holder.tv.setText(item.getName());
        // The icon shows the action a tap would take: pause while the item plays, play otherwise.
        // Both branches set the image because recycled holders keep the previous row's image.
        if(item.isPlay()){
            holder.imPlay.setImageResource(R.drawable.ic_pause_black_24dp);
        } else {
            holder.imPlay.setImageResource(R.drawable.ic_play);
        }
    }

    @Override
    public int getItemCount() {
        return arr.size();
    }

    class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView im;
        ImageView imPlay;
        TextView tv;
        ActionResult actionResult;

        /**
         * Looks up the child views once per holder, so binding only sets their content.
         */
        Holder(View v, ActionResult actionResult) {
            super(v);
            this.actionResult = actionResult;
            im=v.findViewById(R.id.im_item);
            tv=v.findViewById(R.id.tv_item);
            imPlay=v.findViewById(R.id.im_play);
            // Only the play and save icons get this listener, so onClick only sees those two ids.
            imPlay.setOnClickListener(this);
            ImageView imSave=v.findViewById(R.id.im_save);
            // Tints the save icon with the theme's primary colour.
            imSave.setColorFilter(v.getContext().getResources().getColor(R.color.colorPrimary));
            imSave.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.im_play:
                    // getLayoutPosition gives the row's position in the last layout pass, which
                    // can briefly differ from the adapter position while changes are pending.
                    actionResult.onPlay(getLayoutPosition());
                    break;
                case R.id.im_save:
                    actionResult.onSave(getLayoutPosition());
                    break;
            }

        }
    }

    /**
     * Implemented by the screen that owns the list, which decides what play and save do with a row
     * index.
     */
    public interface ActionResult {
        void onPlay(int position);
        void onSave(int position);
    }
}
