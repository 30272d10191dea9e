/*
 * Rows are drawn from whatever Playlist the adapter holds at the moment, so setPlaylist is the one
 * way to swap data, and a null playlist shows as an empty list. Each row view is inflated from
 * rowLayout. Taps and long presses read the row's position when they happen and hand it to the two
 * listeners. A context menu is filled first by the menu listener and then by addPlaybackItems.
 * Each item added there carries its action as the group id and the row position as the item id.
 */
package com.teldeto.btsnewsongsfakelove;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its track's title and description from the row layout it
 * is given; a tap selects the track and a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
	interface PlaylistItemListener {
		void onTrackSelected(int position);
	}

	interface PlaylistMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	/**
	 * Finds its two text views by the platform ids text1 and text2, so any row layout given to the
	 * adapter must contain views with both ids.
	 */
	static class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;

		RowHolder(final View row) {
			super(row);
			title = row.findViewById(android.R.id.text1);
			description = row.findViewById(android.R.id.text2);
		}
	}

	/**
	 * Used only to get the inflater for new rows.
	 */
	private final Context context;
	/**
	 * Called on every tap without a null check, so it must be set.
	 */
	private final PlaylistItemListener itemListener;
	/**
	 * Called on every long press without a null check, so it must be set.
	 */
	private final PlaylistMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;

	PlaylistAdapter(final Context context, final PlaylistItemListener itemListener, final PlaylistMenuListener menuListener,
			final Playlist playlist, final int rowLayout) {
		this.context = context;
		this.itemListener = itemListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	/**
	 * Nothing tells which rows changed, so every row is redrawn.
	 */
	void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	Object getItem(final int position) {
		return (playlist != null ? playlist.itemAt(position) : null);
	}

	@Override
	public int getItemCount() {
		// A null playlist counts as 0 rows, so onBindViewHolder, which reads the playlist
		// unchecked, never runs without one.
		return (playlist != null ? playlist.size() : 0);
	}

	@Override
	public RowHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// The position is read at tap time rather than at bind time, so a row that moved
				// since binding still reports where it is now.
				itemListener.onTrackSelected(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo info) {
				final int position = holder.getAdapterPosition();
				// The listener's items come first and the playback items are appended after them,
				// in this order.
				menuListener.onCreateTrackContextMenu(menu, position);
				addPlaybackItems(menu, position);
			}
		});
		return holder;
	}

	/**
	 * The row's cache and playback items, in the groups the screens handle, for a remote file as
	 * the screens' cache holds it: 11 download and play and 12 download when neither downloaded nor
	 * downloading, 13 cancel download while queued or downloading, 19 delete from cache when
	 * downloaded; 14 play; 16 pause, 17 stop and 18 rewind for the current track.
	 */
	private void addPlaybackItems(final ContextMenu menu, final int position) {
		// With no playlist or no item at the position, no playback items are added.
		final AudioItem item = (playlist != null ? playlist.itemAt(position) : null);
		if (item == null) return;
		// Only remote tracks that are not live streams get cache items; the play items below do
		// not depend on this.
		final boolean cacheable = item.isRemote() && !item.streamInfo.isLive();
		final CacheItem cached = AudioCacheMap.ofScreens().getItem(item.uri);
		// Queued and downloading both count as a download in progress.
		final boolean downloading = (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING);
		// For example, a remote track that is neither flagged nor downloading and is not the
		// playing one gets 11, 12 and 14. The same track while downloading gets 13 and 14.
		if (cacheable && !cached.flagged && !downloading) {
			menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
			menu.add(12, position, 0, R.string.audio_context_menu_download);
		}
		if (cacheable && downloading) menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
		// Play is offered for every track that exists.
		menu.add(14, position, 0, R.string.audio_context_menu_play);
		// When the row is the playing index, pause, stop and rewind follow play. A flagged,
		// playing remote track gets 14, 16, 17, 18 and 19.
		if (playlist.isPlayingIndex(position)) {
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
			menu.add(18, position, 0, R.string.audio_context_menu_rewind);
		}
		if (cacheable && cached.flagged) menu.add(19, position, 0, R.string.audio_context_menu_delete_from_cache);
	}

	@Override
	public void onBindViewHolder(final RowHolder holder, final int position) {
		final AudioItem item = playlist.itemAt(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// The current track's row stands out.
		holder.itemView.setActivated(position == playlist.currentIndex());
	}
}
