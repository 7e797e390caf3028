package com.dranelix.LaguThomasAryaOffline;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows one row per track of a playlist, with the current track marked. A tap on a row selects the track; a long
 * press opens the track's context menu, whose choice goes to the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Told when a row is tapped.
     */
    public interface OnTrackSelectedListener {

        /**
         * @param index The index of the track, or -1 if the row has no track.
         */
        void onTrackSelected(int index);
    }

    /**
     * Fills the context menu of a long-pressed row.
     */
    public interface OnTrackContextMenuListener {

        /**
         * @param menu The context menu to fill.
         * @param index The index of the track, or -1 if the row has no track.
         */
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    /**
     * The views of one row.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final Drawable background;

        ViewHolder(View view) {
            super(view);

            title = (TextView) view.findViewById(R.id.track_row_title);
            description = (TextView) view.findViewById(R.id.track_row_description);
            // Kept so a row that stops being current gets its own background drawable back, since
            // setBackgroundColor replaces that drawable.
            background = view.getBackground();
        }
    }

    private final OnTrackSelectedListener selectedListener;
    private final OnTrackContextMenuListener contextMenuListener;
    private final int currentColor;
    private Playlist playlist;

    /**
     * @param context The context whose theme colours the current row.
     * @param selectedListener Told when a row is tapped.
     * @param contextMenuListener Fills the context menu of a long-pressed row.
     * @param playlist The playlist to show, or null.
     */
    public PlaylistAdapter(Context context, OnTrackSelectedListener selectedListener, OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.selectedListener = selectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;

        // The current row gets a light tint of the toolbar colour, under which the row's text stays readable.
        currentColor = ColorUtils.setAlphaComponent(ThemeAttributes.getAttrColor(context, R.attr.colorPrimary), 0x40);
    }

    /**
     * Shows another playlist.
     *
     * @param playlist The playlist, or null.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;

        // Every row is rebound, because the new playlist may differ in size, tracks and current
        // track.
        notifyDataSetChanged();
    }

    /**
     * @param index The index of the track.
     * @return The track, or null if there is no playlist.
     */
    public AudioItem getItem(int index) {
        // With no playlist this gives null rather than throwing.
        return (playlist != null) ? playlist.getItem(index) : null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_list_row, parent, false);
        final ViewHolder holder = new ViewHolder(view);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The position is read at tap time, so it is right after rows move. It is
                // RecyclerView.NO_POSITION (-1) while the row is being removed.
                selectedListener.onTrackSelected(holder.getAdapterPosition());
            }
        });

        // A View's context menu goes through the window, which hands the chosen item to the activity's
        // onContextItemSelected.
        view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Read when the menu opens, for the same reason as the tap handler, so it can also
                // be -1.
                contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Binding only happens while getItemCount is above zero, so playlist is not null here.
        AudioItem item = playlist.getItem(position);
        String description = item.description;

        holder.title.setText(item.title);

        // A null or empty description hides the second line instead of leaving a blank gap.
        if ((description != null) && (description.length() > 0)) {
            holder.description.setText(description);
            holder.description.setVisibility(View.VISIBLE);
        } else {
            holder.description.setVisibility(View.GONE);
        }

        // Both branches set the typeface and the background, because a recycled holder still shows
        // whatever the previous binding gave it.
        if (playlist.isCurrent(position)) {
            holder.title.setTypeface(null, Typeface.BOLD);
            holder.itemView.setBackgroundColor(currentColor);
        } else {
            holder.title.setTypeface(null, Typeface.NORMAL);
            holder.itemView.setBackground(holder.background);
        }
    }

    @Override
    public int getItemCount() {
        // A null playlist shows as an empty list.
        return (playlist != null) ? playlist.size() : 0;
    }
}
