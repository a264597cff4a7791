/*
 * Adapts a Playlist to a RecyclerView using a row layout chosen by the caller. Each RowHolder
 * registers itself as its row's click and context-menu listener and forwards the row's adapter
 * position to the adapter's two listeners. setPlaylist swaps the data and redraws every row. A
 * null playlist counts as empty throughout.
 */
package com.obvavik.mohamedtablawi;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its track's title (track_has_no_title when it has none) and
 * description, the current track's row is activated, and a row's click and context menu go to
 * the listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Not static, so each holder can reach the adapter's clickListener and contextMenuListener
     * fields.
     */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;

        RowHolder(View row)
        {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // getAdapterPosition() is RecyclerView.NO_POSITION (-1) while the row's position is
            // pending after a data change, and that value is passed on unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    /**
     * The layout must hold TextViews with ids row_title and row_description, because RowHolder
     * casts both lookups to TextView.
     */
    private final int rowLayoutId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // No finer change is known here, so every row is rebound.
        notifyDataSetChanged();
    }

    /**
     * The track at position, or null when there is no playlist or no such position.
     */
    public AudioItem getItem(int position)
    {
        // Also covers a null playlist, since getItemCount is then 0 and no position passes; with 3
        // tracks, position 3 or -1 gives null.
        return position >= 0 && position < getItemCount() ? playlist.get(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView attaches the row itself; parent still
        // supplies the layout params.
        return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        // Safe without a null check only because rows are bound just for positions below
        // getItemCount, which is 0 without a playlist.
        AudioItem item = playlist.get(position);
        String title = item.title;
        if (title == null || title.length() == 0)
        {
            title = holder.itemView.getContext().getString(R.string.track_has_no_title);
        }
        holder.title.setText(title);

        boolean hasDescription = item.description != null && item.description.length() > 0;
        // Set even when empty, so a recycled row never shows the previous track's text.
        holder.description.setText(item.description);
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);

        // Set both ways, so a recycled row loses an old highlight.
        holder.itemView.setActivated(playlist.isCurrent(position));
    }
}
