/*
 * Shows the tracks of a Playlist as rows in a RecyclerView and passes taps and long presses back
 * to the screen as track indexes. The adapter keeps the Playlist reference it is given and reads
 * titles, count and the current index from it at bind time. setPlaylist swaps that reference and
 * redraws every row, and a null playlist gives no rows. Each holder gets its listeners once, when
 * it is created, and asks for its position when an event comes, so one listener serves every track
 * the holder is later bound to.
 */
package net.melderio.djsoda;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row for each track of the playlist, the current one in bold. A tap selects the track; a long
 * press opens its context menu, filled by the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface OnTrackSelectedListener {
        void onTrackSelected(int index);
    }

    public interface OnCreateTrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int trackIndex);
    }

    private final Context context;
    private final OnTrackSelectedListener trackSelectedListener;
    private final OnCreateTrackMenuListener createTrackMenuListener;
    /**
     * Not final, because setPlaylist replaces it. It may be null, in which case getItemCount gives
     * 0 and getItem gives null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackSelectedListener trackSelectedListener,
                           OnCreateTrackMenuListener createTrackMenuListener, Playlist playlist) {
        this.context = context;
        this.trackSelectedListener = trackSelectedListener;
        this.createTrackMenuListener = createTrackMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Without this the RecyclerView keeps the old playlist's row count and contents on screen.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row to itself once the holder is
        // returned.
        View view = LayoutInflater.from(context).inflate(R.layout.audio_track_row, parent, false);
        final TrackViewHolder holder = new TrackViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at the moment of the tap rather than captured here, since a
                // recycled holder is rebound to other tracks.
                trackSelectedListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        // A long press on the row raises this, and the screen fills the menu for the track at the
        // holder's present position.
        view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                createTrackMenuListener.onCreateTrackMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // The RecyclerView binds only positions below getItemCount, which is 0 for a null
        // playlist, so playlist is set whenever this runs.
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // The NORMAL branch matters as well as BOLD, because a recycled holder may still carry
        // bold from the current track it showed before.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position)
                ? Typeface.BOLD : Typeface.NORMAL);
    }

    /**
     * Finds the two text views once per row, so binding does not search the row's views again.
     */
    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_row_title);
            description = view.findViewById(R.id.track_row_description);
        }
    }
}
