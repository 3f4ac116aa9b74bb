/*
 * Binds a playlist to RecyclerView rows inflated from a layout chosen by the caller, which must
 * contain views with the ids title and description. Each TrackHolder registers itself on its row
 * for clicks and context menus, and forwards its current adapter position to the two listeners
 * passed to the constructor. The adapter therefore keeps no selection of its own. The playlist can
 * be replaced through setPlaylist, and a null playlist shows as an empty list.
 */
package com.miritix.winniemashaba;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Shows a playlist's tracks, the current one in bold; a tap plays a track, a long press opens its context menu. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

   public interface PlaylistItemClickListener {
      void onPlaylistItemClick(int position);
   }

   /** Fills the context menu of a track. */
   public interface PlaylistContextMenuListener {
      void onCreatePlaylistItemContextMenu(ContextMenu menu, int position);
   }

   /**
    * Created once from the constructor's context and reused for every row inflated in
    * onCreateViewHolder.
    */
   private final LayoutInflater inflater;
   private final PlaylistItemClickListener clickListener;
   private final PlaylistContextMenuListener contextMenuListener;
   private final int rowLayout;
   private Playlist playlist;

   public PlaylistAdapter(Context context, PlaylistItemClickListener clickListener, PlaylistContextMenuListener contextMenuListener,
         Playlist playlist, int rowLayout) {
      this.inflater = LayoutInflater.from(context);
      this.clickListener = clickListener;
      this.contextMenuListener = contextMenuListener;
      this.playlist = playlist;
      this.rowLayout = rowLayout;
   }

   /**
    * Rebinds every row, since the new playlist may differ in size and in which index is current.
    */
   public void setPlaylist(Playlist playlist) {
      this.playlist = playlist;
      this.notifyDataSetChanged();
   }

   /** The track at a position, or null. */
   public AudioItem getItem(int position) {
      return this.playlist != null ? this.playlist.getItem(position) : null;
   }

   @Override
   public int getItemCount() {
      return this.playlist != null ? this.playlist.size() : 0;
   }

   @Override
   public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // attachToRoot is false because the RecyclerView adds the row itself; the parent only
      // supplies the layout params.
      return new TrackHolder(this.inflater.inflate(this.rowLayout, parent, false));
   }

   @Override
   public void onBindViewHolder(TrackHolder holder, int position) {
      AudioItem item = this.getItem(position);
      // Only positions below getItemCount are bound, and that count is 0 for a null playlist, so
      // playlist is non-null here.
      boolean current = this.playlist.isCurrentIndex(position);
      holder.title.setText(item.title);
      holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
      holder.description.setText(item.description);
   }

   final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
      final TextView title;
      final TextView description;

      TrackHolder(View row) {
         super(row);
         this.title = (TextView)row.findViewById(R.id.title);
         this.description = (TextView)row.findViewById(R.id.description);
         // The holder is both listener types, so one object per row serves taps and long presses.
         row.setOnClickListener(this);
         row.setOnCreateContextMenuListener(this);
      }

      @Override
      public void onClick(View view) {
         // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while adapter changes are
         // pending; the value is passed on unchanged.
         PlaylistAdapter.this.clickListener.onPlaylistItemClick(this.getAdapterPosition());
      }

      @Override
      public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
         PlaylistAdapter.this.contextMenuListener.onCreatePlaylistItemContextMenu(menu, this.getAdapterPosition());
      }
   }
}
