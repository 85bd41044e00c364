/*
 * Shows recorded clips in a RecyclerView, each row with an image, a name, a formatted date and a
 * play or pause icon taken from ItemRecorded. The row's play and "more" icons report the tapped
 * position back through AudioResult. The adapter only draws the list it was given. The listener
 * handles playback state and changes to the list, then must notify the adapter so rows redraw.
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
import com.ixralia.voice.aroundsound.item.ItemRecorded;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ListAdapter extends RecyclerView.Adapter<ListAdapter.Holder> {
    private ArrayList<ItemRecorded> arr;
    private AudioResult audioResult;

    public ListAdapter(ArrayList<ItemRecorded> arr, AudioResult audioResult) {
        this.arr = arr;
        this.audioResult = audioResult;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every holder shares the single AudioResult given to the adapter.
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recorded, parent, false), audioResult);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        ItemRecorded item = arr.get(position);
        holder.im.setImageResource(item.getImage());
        holder.tvName.setText(item.getName());
        // A new formatter is built on each bind. The pattern gives 24-hour text such as 2-digit
        // month and day with seconds, in the device's default time zone.
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // getDate is treated as milliseconds since the epoch, since that is what the Date(long)
        // constructor expects.
        holder.tvDate.setText(sf.format(new Date(item.getDate())));
        // Both branches set the image because recycled holders keep the previous row's icon.
        if (item.isPlay()) {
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
        private ImageView im, imPlay;
        private TextView tvName, tvDate;
        private AudioResult audioResult;

        Holder(View v, AudioResult audioResult) {
            super(v);
            this.audioResult = audioResult;
            im = v.findViewById(R.id.im_item);
            imPlay = v.findViewById(R.id.im_play);
            // Only im_play and im_more get this listener, which is why onClick can treat every
            // other id as "more".
            imPlay.setOnClickListener(this);
            ImageView imMore = v.findViewById(R.id.im_more);
            imMore.setOnClickListener(this);
            tvName = v.findViewById(R.id.tv_name);
            tvDate = v.findViewById(R.id.tv_date);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.im_play) {
                audioResult.onPlay(getLayoutPosition());
            } else {
                // Any click that is not on the play icon must be on im_more, the only other view
                // wired to this listener.
                audioResult.onMore(getLayoutPosition());
            }
        }
    }

    /**
     * Lets the owning screen decide what a play tap or a "more" tap does for the row at a given
     * position.
     */
    public interface AudioResult {
        void onPlay(int position);

        void onMore(int position);
    }
}
